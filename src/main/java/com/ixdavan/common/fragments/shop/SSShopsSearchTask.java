package com.ixdavan.common.fragments.shop;

import android.content.Context;

import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

/**
 * The shops matching the words typed, nearest first when the user's position is known
 * (SSShopDAO.shops), searched in the background for the shop lists that filter as the user types.
 * The list is handed to showShops, unless the search failed.
 */
public abstract class SSShopsSearchTask extends SSAsyncTask {

    private final Context context;
    private final String words;
    private final boolean isForWebOrVAE;
    private List<SSShop> shopsResult;

    public SSShopsSearchTask(Context context, String words, boolean isForWebOrVAE) {
        this.context = context;
        this.words = words;
        this.isForWebOrVAE = isForWebOrVAE;
    }

    protected abstract void showShops(List<SSShop> shops);

    @Override
    protected Void doInBackground(Void... params) {
        try {
            shopsResult = SSShopDAO.shops(context, SSGeolocation.shared().getUserLocation(), words, isForWebOrVAE);
        } catch (Exception e) {
            SSUtils.log("SSShopsSearchTask", "Error : " + e.getMessage());
        }
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (shopsResult != null) {
            showShops(shopsResult);
        }
    }
}
