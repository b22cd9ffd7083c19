// Stand-in for the base module's field names of the channel lot (ococic_lot).
package kd.occ.ocbase.common.constants;

public class OcocicLotConst {

    public static final String EF_lotdate_productdate = "ococic_lotdate.productdate";

    public static final String EF_lotdate_expiredate = "ococic_lotdate.expiredate";
}
