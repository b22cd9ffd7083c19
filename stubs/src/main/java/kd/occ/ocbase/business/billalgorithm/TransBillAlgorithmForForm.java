// Stand-in for the base module's row algorithm of the transfer bill form: quantities, prices and amounts of itementry.
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.AmountHelper;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;

/**
 * Works on the rows of entry itementry through the model. Values are written with change events, so the
 * form's own handlers run for them; while a calculation runs, calls coming back from those events return
 * at once.
 */
public class TransBillAlgorithmForForm {

    private static final String ENTRY = "itementry";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final IDataModel model;

    private boolean calculating;

    public TransBillAlgorithmForForm(IDataModel model) {
        this.model = model;
    }

    /**
     * From approveqty (in unit): the base and assist quantities, then the row amounts and the total.
     */
    public void calQtysByItemApproveQty(int row) {
        run(() -> {
            qtysFromApproveQty(row);
            calRow(row, "approveqty");
            calTotal();
        });
    }

    /**
     * From approvebaseqty: approveqty and the assist quantity, then the row amounts and the total.
     */
    public void calQtysByItemApproveBaseQty(int row) {
        run(() -> {
            DynamicObject r = model.getEntryRowEntity(ENTRY, row);
            BigDecimal baseQty = r.getBigDecimal("approvebaseqty");
            long material = r.getLong("materialid");
            model.setValue("approveqty", convert(baseQty, material, r.getLong("baseunit"), r.getLong("unit")), row);
            model.setValue("approveassistqty", convert(baseQty, material, r.getLong("baseunit"), r.getLong("assistunitid")), row);
            calRow(row, "approveqty");
            calTotal();
        });
    }

    /**
     * From approveassistqty: the base quantity and approveqty, then the row amounts and the total.
     */
    public void calQtysByItemAssistApproveQty(int row) {
        run(() -> {
            DynamicObject r = model.getEntryRowEntity(ENTRY, row);
            long material = r.getLong("materialid");
            BigDecimal baseQty = convert(r.getBigDecimal("approveassistqty"), material, r.getLong("assistunitid"),
                    r.getLong("baseunit"));
            model.setValue("approvebaseqty", baseQty, row);
            model.setValue("approveqty", convert(baseQty, material, r.getLong("baseunit"), r.getLong("unit")), row);
            calRow(row, "approveqty");
            calTotal();
        });
    }

    /**
     * Recalculates what depends on the changed field: an item fills the row's material and units; a row price,
     * discount, tax rate, quantity or gift flag recomputes that row; istax or the settlement currency
     * recomputes every row. Other fields change nothing.
     */
    public void calByChange(String key, int row) {
        switch (key) {
            case "itemid":
                run(() -> {
                    setItemUnits(row);
                    qtysFromApproveQty(row);
                    calRow(row, key);
                    calTotal();
                });
                break;
            case "approveqty":
            case "taxprice":
            case "price":
            case "discounttype":
            case "discount":
            case "discountamount":
            case "taxrate":
            case "ispresent":
                run(() -> {
                    calRow(row, key);
                    calTotal();
                });
                break;
            case "istax":
            case "settlecurrencyid":
                run(() -> {
                    for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
                        calRow(i, key);
                    }
                    calTotal();
                });
                break;
            default:
                break;
        }
    }

    private void run(Runnable calculation) {
        if (calculating) {
            return;
        }
        calculating = true;
        try {
            calculation.run();
        } finally {
            calculating = false;
        }
    }

    private void setItemUnits(int row) {
        DynamicObject item = model.getEntryRowEntity(ENTRY, row).getDynamicObject("itemid");
        model.setValue("materialid", item == null ? null : item.getDynamicObject("material"), row);
        model.setValue("baseunit", item == null ? null : item.getDynamicObject("baseunit"), row);
        model.setValue("assistunitid", item == null ? null : item.getDynamicObject("assistunit"), row);
        model.setValue("unit", item == null ? null : item.getDynamicObject("orderunit"), row);
    }

    private void qtysFromApproveQty(int row) {
        DynamicObject r = model.getEntryRowEntity(ENTRY, row);
        BigDecimal qty = r.getBigDecimal("approveqty");
        long material = r.getLong("materialid");
        model.setValue("approvebaseqty", convert(qty, material, r.getLong("unit"), r.getLong("baseunit")), row);
        model.setValue("approveassistqty", convert(qty, material, r.getLong("unit"), r.getLong("assistunitid")), row);
    }

    private static BigDecimal convert(BigDecimal qty, long material, long srcUnit, long destUnit) {
        return UnitConvertHelper.calculateDestQty(qty, material, srcUnit, destUnit);
    }

    /**
     * Prices: a changed price gives the tax-inclusive price; otherwise the tax-inclusive price (the one the
     * price service fills) gives the price. The discount amount per unit follows
     * the discount (rate of the unit price, or the unit discount itself). Then the row amounts.
     */
    private void calRow(int row, String key) {
        DynamicObject r = model.getEntryRowEntity(ENTRY, row);
        boolean isTax = model.getDataEntity().getBoolean("istax");
        BigDecimal taxRate = r.getBigDecimal("taxrate");
        BigDecimal factor = BigDecimal.ONE.add(taxRate.divide(HUNDRED, 10, RoundingMode.HALF_UP));
        BigDecimal price = r.getBigDecimal("price");
        BigDecimal taxPrice = r.getBigDecimal("taxprice");
        if ("price".equals(key)) {
            taxPrice = price.multiply(factor).setScale(10, RoundingMode.HALF_UP);
            model.setValue("taxprice", taxPrice, row);
        } else {
            price = taxPrice.divide(factor, 10, RoundingMode.HALF_UP);
            model.setValue("price", price, row);
        }
        String discountType = r.getString("discounttype");
        BigDecimal discountAmount = r.getBigDecimal("discountamount");
        if (!"discountamount".equals(key)) {
            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                discountAmount = (isTax ? taxPrice : price).multiply(r.getBigDecimal("discount"))
                        .divide(HUNDRED, 10, RoundingMode.HALF_UP);
                model.setValue("discountamount", discountAmount, row);
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                discountAmount = r.getBigDecimal("discount");
                model.setValue("discountamount", discountAmount, row);
            }
        }
        BigDecimal qty = r.getBoolean("ispresent") ? BigDecimal.ZERO : r.getBigDecimal("approveqty");
        int precision = amountPrecision();
        Map<String, Object> amounts = AmountHelper.getAmount(qty, isTax, price, taxPrice, taxRate,
                DiscountTypeEnum.UNITDIS.getValue(), discountAmount, null, precision, precision);
        model.setValue("amount", amounts.get("amount"), row);
        model.setValue("tax", amounts.get("tax"), row);
        model.setValue("amountandtax", amounts.get("amountandtax"), row);
    }

    private void calTotal() {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject r : model.getEntryEntity(ENTRY)) {
            sum = sum.add(r.getBigDecimal("amountandtax"));
        }
        model.setValue("sumtaxamount", sum);
    }

    /**
     * The settlement currency's amount precision, 2 without a currency.
     */
    private int amountPrecision() {
        DynamicObject currency = model.getDataEntity().getDynamicObject("settlecurrencyid");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }
}
