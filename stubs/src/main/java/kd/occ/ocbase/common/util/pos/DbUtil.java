// Stand-in for the base module's database routes.
package kd.occ.ocbase.common.util.pos;

public class DbUtil {

    public static final String OCC_DB = "occ";
}
