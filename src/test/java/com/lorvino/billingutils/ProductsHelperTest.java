/*
 * Checks ProductsHelper lookups: bySku and byCode return the entry for mixed-case input and null
 * for an unknown or null key. The sticker list leaves out photo access and its cheapest sticker
 * costs 5. The translation products leave out the trial sku and number 3.
 */
package com.lorvino.billingutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lorvino.billingutils.ProductsHelper.InAppProduct;
import com.lorvino.billingutils.ProductsHelper.Product;

import org.junit.Test;

public class ProductsHelperTest {

	@Test
	public void skuAndCodeLookupsIgnoreCase() {
		assertEquals(Product.STAR_10, Product.bySku("STAR_10"));
		assertNull(Product.bySku("star_11"));
		assertNull(Product.bySku(null));
		assertEquals(InAppProduct.CAKE, InAppProduct.byCode("Cake"));
		assertNull(InAppProduct.byCode("dog"));
	}

	@Test
	public void listsLeaveOutUnblurAndTrial() {
		assertFalse(ProductsHelper.getStickers().contains(InAppProduct.PHOTO_ACCESS));
		assertEquals(5, ProductsHelper.getMinStickerPrice());
		assertFalse(ProductsHelper.getTranslationProducts().contains(Product.TRANSLATE_TRIAL.getSku()));
		assertEquals(3, ProductsHelper.getTranslationProducts().size());
	}
}
