/*
 * Two fixed catalogs as enums, with static helpers that read them. Product pairs a store SKU with
 * a quantity and is found by SKU. InAppProduct pairs a code with a price and drawable and string
 * resource ids and is found by code. The list helpers return fixed subsets in a fixed order, and
 * getMinStickerPrice scans the sticker subset for its lowest price.
 */
package com.lorvino.billingutils;

import com.elky.chatplus.R;

import java.util.ArrayList;
import java.util.List;

public class ProductsHelper {


    /**
     * Each quantity equals the number at the end of its SKU, for example "star_50" maps to 50.
     * TRANSLATE_TRIAL is the one constant whose name and SKU suffix differ.
     */
    public enum Product {

        TRANSLATE_1("translate_1", 1),
        TRANSLATE_TRIAL("translate_3", 3),
        TRANSLATE_7("translate_7", 7),
        TRANSLATE_30("translate_30", 30),
        STAR_10("star_10", 10),
        STAR_50("star_50", 50),
        STAR_100("star_100", 100),
        STAR_300("star_300", 300),
        STAR_500("star_500", 500);

        private String sku;
        private int quantity;

        private Product(String sku, int quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }

        /**
         * Matches case-insensitively, so "STAR_10" finds STAR_10. A null or unmatched SKU returns
         * null, so callers must check the result.
         */
        public static Product bySku(String sku) {
            if (sku != null) {
                for (Product product : values()) {
                    if (sku.equalsIgnoreCase(product.sku)) {
                        return product;
                    }
                }
            }
            return null;
        }

        public String getSku() {
            return sku;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    /**
     * Returns a new list on each call, with the six sticker constants in ascending price order;
     * PHOTO_ACCESS is left out.
     */
    public static List<InAppProduct> getStickers() {
        List<InAppProduct> stickers = new ArrayList<InAppProduct>();
        stickers.add(InAppProduct.BALLOONS);
        stickers.add(InAppProduct.CAKE);
        stickers.add(InAppProduct.PIE);
        stickers.add(InAppProduct.HEART);
        stickers.add(InAppProduct.RABBIT);
        stickers.add(InAppProduct.CAT);
        return stickers;
    }

    /**
     * Holds SKU strings rather than enum values, ordered by quantity from 10 to 500.
     */
    public static List getStarProducts() {
        List productIds = new ArrayList();
        productIds.add(Product.STAR_10.getSku());
        productIds.add(Product.STAR_50.getSku());
        productIds.add(Product.STAR_100.getSku());
        productIds.add(Product.STAR_300.getSku());
        productIds.add(Product.STAR_500.getSku());

        return productIds;
    }

    /**
     * Lists three of the four translate SKUs; TRANSLATE_TRIAL's "translate_3" is not included.
     */
    public static List getTranslationProducts() {
        List productIds = new ArrayList();
        productIds.add(Product.TRANSLATE_1.getSku());
        productIds.add(Product.TRANSLATE_7.getSku());
        productIds.add(Product.TRANSLATE_30.getSku());

        return productIds;
    }

    /**
     * Zero stands for "no price yet", so the first sticker seeds min and later ones replace it
     * only if cheaper. With prices 5, 10, 15, 15, 20, 25 the result is 5; an empty list would give
     * 0.
     */
    public static int getMinStickerPrice() {
        int min = 0;
        List<InAppProduct> stickers = getStickers();
        for (InAppProduct sticker : stickers) {
            if (min == 0) {
                min = sticker.getPrice();
            } else {
                if (sticker.getPrice() < min) {
                    min = sticker.getPrice();
                }
            }
        }
        return min;
    }

    /**
     * PHOTO_ACCESS has -1 for both resource ids, so getImage and getTitle return real resources
     * only for the sticker constants.
     */
    public static enum InAppProduct {
        PHOTO_ACCESS("unblur", 30, -1, -1),
        BALLOONS("balloons", 5, R.drawable.sticker_balloons, R.string.sticker_balloons),
        CAKE("cake", 10, R.drawable.sticker_cake, R.string.sticker_cake),
        PIE("pie", 15, R.drawable.sticker_pie, R.string.sticker_pie),
        HEART("heart", 15, R.drawable.sticker_heart, R.string.sticker_heart),
        RABBIT("rabbit", 20, R.drawable.sticker_rabbit, R.string.sticker_rabbit),
        CAT("cat", 25, R.drawable.sticker_cat, R.string.sticker_cat);

        private String productCode;
        private int image;
        private int title;
        private int price;

        private InAppProduct(String code, int prPrice, int imageId, int prTitle) {
            this.productCode = code;
            this.price = prPrice;
            this.image = imageId;
            this.title = prTitle;
        }

        public String getProductCode() {
            return productCode;
        }

        public int getPrice() {
            return price;
        }

        public int getImage() {
            return image;
        }

        public int getTitle() {
            return title;
        }

        /**
         * Both sides are lower-cased, so "Cake" finds CAKE. A null code throws
         * NullPointerException from toLowerCase, and an unknown code returns null.
         */
        public static InAppProduct byCode(String code) {
            for (InAppProduct product : values()) {
                if (product.getProductCode().toLowerCase().equals(code.toLowerCase())) {
                    return product;
                }
            }
            return null;
        }

    }
}
