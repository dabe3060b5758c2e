// Stand-in for Restring (dev.b3nedikt.restring, not served): resources that answer a string id with the string
// put into Restring under that resource's name for the current locale, else with the base resources' string.
package dev.b3nedikt.restring;

import android.content.res.Resources;

class RestringResources extends Resources {

    // The base's class loader and implementation: drawables named by class (e.g. a ProgressBar's) load with it.
    RestringResources(Resources base) {
        super(base.getClassLoader());
        setImpl(base.getImpl());
    }

    private String override(int id) {
        try {
            if ("string".equals(getResourceTypeName(id))) {
                return Restring.getString(getResourceEntryName(id));
            }
        } catch (NotFoundException e) {
        }
        return null;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String value = override(id);
        return value != null ? value : super.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        String value = override(id);
        return value != null ? value : super.getText(id, def);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return getText(id).toString();
    }
}
