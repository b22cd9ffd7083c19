// Replacement for the base module's dialog plugin base: the shared helpers.
package kd.occ.ocbase.formplugin.base;

public class OcbaseFormPlugin extends OcbaseBasePlugin {
}
