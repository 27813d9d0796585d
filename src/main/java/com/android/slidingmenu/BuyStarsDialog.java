/*
 * Shows a dialog offering star packages for in-app purchase and carries a completed purchase
 * through to the app's server. showDialog builds the dialog, starts billing setup, queries the
 * star SKUs and fills fixed layout slots whose buy buttons carry their SkuDetails as tags. A click
 * starts the billing purchase flow. Its result reaches mPurchaseFinishedListener only after the
 * host activity forwards onActivityResult through handleActivityResult. A successful purchase is
 * posted to the server, the preferences are reloaded and OnBuyResult fires, and the purchase is
 * also consumed. mHelper and mStarsDialog are created only in showDialog, so it must run before
 * any other call.
 */
package com.android.slidingmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrodor.Chatandlearn.utility.Utility;
import com.elky.chatplus.R;
import com.lorvino.billingutils.IabHelper;
import com.lorvino.billingutils.IabResult;
import com.lorvino.billingutils.Inventory;
import com.lorvino.billingutils.ProductsHelper;
import com.lorvino.billingutils.Purchase;
import com.lorvino.billingutils.SkuDetails;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Диалог покупки звезд.
 */
public class BuyStarsDialog {

    public interface StarDialogOpener {
        void openDialogBuyStars();
    }

    /**
     * onSuccess runs on the UI thread, after the server has recorded the purchase and the
     * refreshed preferences have been stored; failures are only logged, so no method reports them.
     */
    public interface OnBuyResult {
        void onSuccess();
    }


    private static final String TAG = "BuyStarsDialog";

    /**
     * Created anew on every showDialog call; the click and result handlers dismiss whichever
     * dialog was created last.
     */
    private Dialog mStarsDialog;
    /**
     * Billing helper, also created in each showDialog call; it is null until then, and both the
     * buy handler and handleActivityResult rely on it.
     */
    private IabHelper mHelper;
    /**
     * Host activity: it gives the dialog its context, shows the toasts and supplies the window
     * height that sizes the dialog, and it must forward its activity results to
     * handleActivityResult.
     */
    private Activity mActivity;
    /**
     * May be null; the success path checks it before calling.
     */
    private OnBuyResult mOnBuyResult;


    /**
     * @param context  активити, в котором вызывается данный диалог. Это активити используется для InAppBilling.
     * @param listener колбэк, вызываемый при успешной покупке товара.
     */
    public BuyStarsDialog(Activity context, OnBuyResult listener) {
        mActivity = context;
        mOnBuyResult = listener;
    }


    /**
     * Показать диалог для покупок звезд.
     */
    public void showDialog() {
        // The dialog is shown at once with its progress bar, while setup and the inventory query
        // run asynchronously and fill it in later.
        mStarsDialog = new Dialog(mActivity);
        mStarsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ViewGroup contentForDialog = (ViewGroup) mStarsDialog.getLayoutInflater().inflate(R.layout.dialog_buy_stars, null);
        mStarsDialog.setContentView(contentForDialog);

        final LinearLayout starProductsGrid = (LinearLayout) mStarsDialog.findViewById(R.id.stars_container);

        mHelper = new IabHelper(mActivity, Constants.GoogleInAppBillingKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                // A failed setup only shows a toast; execution still continues into the inventory
                // query, whose own failure path dismisses the dialog.
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem while retrieving list of products: " + result);
                    Toast.makeText(mActivity, mActivity.getString(R.string.toast_list_of_products_failure),
                            Toast.LENGTH_SHORT).show();
                }

                // The true argument asks for product details as well as owned purchases, limited
                // to the SKUs from ProductsHelper.getStarProducts(); those details supply the
                // names and prices shown.
                mHelper.queryInventoryAsync(true, ProductsHelper.getStarProducts(), new IabHelper
                        .QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            Log.d(TAG, "Problem returning inventory: " + result);
                            Toast.makeText(mActivity, mActivity.getString(R.string.toast_list_of_products_failure),
                                    Toast.LENGTH_SHORT).show();
                            // On failure the dialog is closed rather than left showing its
                            // progress bar.
                            mStarsDialog.dismiss();
                        } else {
                            // Убираем прогрессбар.
                            mStarsDialog.findViewById(R.id.buy_stars_progress).setVisibility(View.GONE);

                            List<SkuDetails> products = new ArrayList<SkuDetails>();
                            // Each package has a fixed slot, from STAR_10 in star_1 up to STAR_500
                            // in star_5; a SKU absent from the inventory leaves its slot as the
                            // layout inflated it.
                            if (inv.hasDetails(ProductsHelper.Product.STAR_10.getSku())) {
                                final SkuDetails product = inv.getSkuDetails(ProductsHelper.Product.STAR_10.getSku());
                                final ViewGroup starItem = (ViewGroup) starProductsGrid.findViewById(R.id.star_1);
                                populateStarItem(starItem, product);
                                products.add(product);
                            }

                            if (inv.hasDetails(ProductsHelper.Product.STAR_50.getSku())) {
                                final SkuDetails product = inv.getSkuDetails(ProductsHelper.Product.STAR_50.getSku());
                                final ViewGroup starItem = (ViewGroup) starProductsGrid.findViewById(R.id.star_2);
                                populateStarItem(starItem, product);
                                products.add(product);
                            }

                            if (inv.hasDetails(ProductsHelper.Product.STAR_100.getSku())) {
                                final SkuDetails product = inv.getSkuDetails(ProductsHelper.Product.STAR_100.getSku());
                                final ViewGroup starItem = (ViewGroup) starProductsGrid.findViewById(R.id.star_3);
                                populateStarItem(starItem, product);
                                products.add(product);
                            }

                            if (inv.hasDetails(ProductsHelper.Product.STAR_300.getSku())) {
                                final SkuDetails product = inv.getSkuDetails(ProductsHelper.Product.STAR_300.getSku());
                                final ViewGroup starItem = (ViewGroup) starProductsGrid.findViewById(R.id.star_4);
                                populateStarItem(starItem, product);
                                products.add(product);
                            }

                            if (inv.hasDetails(ProductsHelper.Product.STAR_500.getSku())) {
                                final SkuDetails product = inv.getSkuDetails(ProductsHelper.Product.STAR_500.getSku());
                                final ViewGroup starItem = (ViewGroup) starProductsGrid.findViewById(R.id.star_5);
                                populateStarItem(starItem, product);
                                products.add(product);
                            }
                            starProductsGrid.setVisibility(View.VISIBLE);

                            // Высота диалога - 80% высоты окна активити.
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.copyFrom(mStarsDialog.getWindow().getAttributes());
                            // Derived from the activity's decor view height: 1920 pixels gives
                            // 1920 × 0.8 = 1536.0, cast to 1536, and the cast drops fractions, so
                            // 1001 pixels gives 800.
                            params.height = (int) (mActivity.getWindow().peekDecorView().getHeight() * 0.8);
                            mStarsDialog.getWindow().setAttributes(params);
                        }
                    }
                });
            }
        });

        // Called after show, it lets the back key cancel the dialog.
        mStarsDialog.show();
        mStarsDialog.setCancelable(true);
    }


    /**
     * Заполнить ячейку продукта конкретными значениями.
     *
     * @param starItem ячейка продукта в таблице.
     * @param product  продукт.
     */
    private void populateStarItem(ViewGroup starItem, SkuDetails product) {
        // STAR_300 and STAR_500 show the sale label; every other SKU hides it with GONE, so the
        // label takes no space there.
        if (product.getSku().equals(ProductsHelper.Product.STAR_300.getSku())
                || product.getSku().equals(ProductsHelper.Product.STAR_500.getSku())) {
            starItem.findViewById(R.id.tv_sale).setVisibility(View.VISIBLE);
        } else {
            starItem.findViewById(R.id.tv_sale).setVisibility(View.GONE);
        }

        // The name shown is the text after the last underscore: "a_b_50" splits into three parts
        // and shows "50". split drops trailing empty parts, so "a_b_" shows "b". A SKU without an
        // underscore shows the store title instead.
        if (product.getSku().contains("_")) {
            String[] splits = product.getSku().split("_");
            ((TextView) starItem.findViewById(R.id.star_product_name)).setText(splits[splits.length - 1]);
        } else {
            ((TextView) starItem.findViewById(R.id.star_product_name)).setText(product.getTitle());
        }

        ((TextView) starItem.findViewById(R.id.star_product_price)).setText(product.getPrice());

        // The tag carries the product to mOnBuyStarListener, which reads it back to know which SKU
        // to buy.
        Button buyButton = (Button) starItem.findViewById(R.id.star_product_buy_button);
        buyButton.setTag(product);
        buyButton.setOnClickListener(mOnBuyStarListener);
    }


    // Обработчик покупки.
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reached through handleActivityResult. On success, two independent asynchronous steps
        // start: the purchase is posted to the server, and consumption is requested without
        // waiting for the server's reply.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                Toast.makeText(mActivity, mActivity.getString(R.string.toast_stars_order_failure),
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "Purchasing: " + result + " purchase: " + purchase.toString() + " signature: " + purchase.getSignature());

                // The store purchase is sent with the id from getUserId_2(); only a successful
                // reply leads to the preferences being reloaded.
                com.lorvino.chatlearn.api.v1.Purchase purchaseService = new com.lorvino.chatlearn.api.v1.Purchase(Utility
                        .getInstance().getUserId_2(), purchase, false);
                purchaseService.send(new com.lorvino.chatlearn.api.v1.Purchase.Callback(mActivity) {
                    @Override
                    public void success() throws UnsupportedEncodingException {
                        Preferences userInfo = Utility.getInstance().getPreferences();

                        // Reloads all preference fields from the server, so whatever the server
                        // changed for this purchase reaches the local copy.
                        GetPreferences getPreferences = new GetPreferences(userInfo.userId(), PreferencesFields.ALL);
                        getPreferences.send(new GetPreferences.Callback(mActivity) {
                            @Override
                            public void success() {
                                // The callback is not assumed to run on the UI thread, so storing
                                // the preferences and calling the listener are posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // preferences is the object received by the GetPreferences
                                        // callback; every field is marked for storing.
                                        PreferencesFields p = new PreferencesFields().andAll();
                                        Utility.getInstance().setPreferences(preferences, p);

                                        if (mOnBuyResult != null) {
                                            mOnBuyResult.onSuccess();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void fail() {
                                // A failed reload is only logged; mOnBuyResult is then never
                                // called, even though the purchase was recorded.
                                Log.e(TAG, "Не могу войти на наш сервер.");
                            }
                        });
                    }

                    @Override
                    public void fail() {
                        // A failed save is only logged and the listener is not called; consumption
                        // below still runs.
                        Log.e(TAG, "Failed to save purchase");
                    }
                });

                // Consuming lets the same star SKU be bought again; it starts right after the
                // server request is issued, whatever that request's outcome, and its result is
                // only logged.
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Log.e(TAG, "Consumed product: " + result);
                    }
                });
            }
        }
    };

    /**
     * Shared by the slot buttons and by StarProductAdapter's buttons; each button's tag must hold
     * the SkuDetails to buy.
     */
    private View.OnClickListener mOnBuyStarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled only for the length of this method; the button is re-enabled at its end.
            v.setEnabled(false);

            SkuDetails p = (SkuDetails) v.getTag();
            // The third argument is the user id narrowed to int, so any bits above the low 32 are
            // dropped; the price string goes as the last argument.
            mHelper.launchPurchaseFlow(mActivity, p.getSku(),
                    (int) Utility.getInstance().getUserId_2().id(), mPurchaseFinishedListener, p.getPrice());

            // Закрываем диалог.
            mStarsDialog.dismiss();

            v.setEnabled(true);
        }
    };


    /**
     * Must be called from the host activity's onActivityResult, or mPurchaseFinishedListener never
     * receives the purchase; calling it before showDialog throws NullPointerException because
     * mHelper is still null.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Adapter form of populateStarItem: it binds the same name, price, sale label and button tag
     * to views inflated from star_product_grid_item.
     */
    private class StarProductAdapter extends BaseAdapter {
        private Context mContext;
        private List<SkuDetails> mProducts;

        public StarProductAdapter(Context context, List<SkuDetails> products) {
            mContext = context;
            mProducts = products;
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }


        @Override
        public SkuDetails getItem(int position) {
            return mProducts.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SkuDetails productDetails = getItem(position);

            ProductViewHolder viewHolder;
            // Child views are looked up once, when a row is inflated, and then reused through the
            // holder stored as the row's tag; the click listener is attached only at that point.
            if (convertView == null) {
                viewHolder = new ProductViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.star_product_grid_item, null);

                viewHolder.buyButton = (Button) convertView.findViewById(R.id.star_product_buy_button);
                viewHolder.productName = (TextView) convertView.findViewById(R.id.star_product_name);
                viewHolder.productPrice = (TextView) convertView.findViewById(R.id.star_product_price);
                viewHolder.sale = (TextView) convertView.findViewById(R.id.tv_sale);

                viewHolder.buyButton.setOnClickListener(mOnBuyStarListener);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProductViewHolder) convertView.getTag();
            }

            // Same naming rule as populateStarItem: the last underscore-separated part, or the
            // title when there is no underscore.
            if (productDetails.getSku().contains("_")) {
                String[] splits = productDetails.getSku().split("_");
                viewHolder.productName.setText(splits[splits.length - 1]);
            } else {
                viewHolder.productName.setText(productDetails.getTitle());
            }


            if (productDetails.getSku().equals(ProductsHelper.Product.STAR_300.getSku())
                    || productDetails.getSku().equals(ProductsHelper.Product.STAR_500.getSku())) {
                viewHolder.sale.setVisibility(View.VISIBLE);
            } else {
                // Unlike populateStarItem, the label is made INVISIBLE rather than GONE, so it
                // keeps its space and rows stay aligned.
                viewHolder.sale.setVisibility(View.INVISIBLE);
            }

            viewHolder.productPrice.setText(productDetails.getPrice());

            // Set on every bind, so a recycled row's button buys the product it now shows rather
            // than the one it held before.
            viewHolder.buyButton.setTag(productDetails);
            return convertView;
        }


        /**
         * Caches the four child views so getView avoids findViewById on recycled rows.
         */
        class ProductViewHolder {
            Button buyButton;
            TextView productName;
            TextView productPrice;
            TextView sale;
        }
    }

}
