package com.ixdavan.common.fragments.shop;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

/**
 * The shops matching the words typed, nearest first when the user's position is known
 * (SSShopDAO.shops), searched in the background for the shop lists that filter as the user types.
 * Unless the search failed or the screen is gone, they replace the screen's list, which is then
 * redrawn.
 */
public class SSShopsSearchTask extends SSAsyncTask {

    private final Fragment fragment;
    private final Context context;
    private final String words;
    private final boolean isForWebOrVAE;
    private final List<SSShop> shops;
    private final Runnable redraw;
    private List<SSShop> shopsResult;

    private SSShopsSearchTask(Fragment fragment, String words, boolean isForWebOrVAE, List<SSShop> shops, Runnable redraw) {
        this.fragment = fragment;
        this.context = fragment.requireContext();
        this.words = words;
        this.isForWebOrVAE = isForWebOrVAE;
        this.shops = shops;
        this.redraw = redraw;
    }

    /**
     * Starts a search for this screen's list. The previous search is cancelled, so only the
     * answer to the last text typed is shown.
     */
    public static SSShopsSearchTask search(SSShopsSearchTask previous, Fragment fragment, String words, boolean isForWebOrVAE, List<SSShop> shops, Runnable redraw) {
        if (previous != null) {
            previous.cancel(false);
        }
        SSShopsSearchTask task = new SSShopsSearchTask(fragment, words, isForWebOrVAE, shops, redraw);
        task.startTask();
        return task;
    }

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
        if (shopsResult != null && fragment.getView() != null) {
            shops.clear();
            shops.addAll(shopsResult);
            redraw.run();
        }
    }
}
