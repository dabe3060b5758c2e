package com.ixdavan.common.utils;

/**
 * A message posted on the EventBus: its type (1 cart, 2 products of the cart, 3 customer) and what it carries.
 */
public class SSBusMessage {

    private final int type;
    private final Object object;

    public SSBusMessage(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
