// Stand-in for the base module's channel supply relation (who supplies the channel).
package kd.occ.ocbase.common.enums.channel;

public enum ChannelSupplyRelation {
    SUPPLY_ORG
}
