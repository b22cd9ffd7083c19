// Replacement for the base module's list plugin base.
package kd.occ.ocbase.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

public class OcbaseListPlugin extends AbstractListPlugin {
}
