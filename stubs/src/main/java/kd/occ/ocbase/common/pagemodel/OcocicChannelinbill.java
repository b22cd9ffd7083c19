// Stand-in for the base module's field paths of the channel in-bill (ococic_channelinbill).
package kd.occ.ocbase.common.pagemodel;

public class OcocicChannelinbill {

    public static final String EF_billentry_sourceid = "billentry.sourceid";

    public static final String EF_billentry_srcbillentity = "billentry.srcbillentity";

    public static final String E_subsnentryentity_id = "billentry.subentryentity.id";

    public static final String EF_subsnentryentity_serialnumber = "billentry.subentryentity.serialnumber";
}
