/*
 * Limits the B2B portal's channel inventory account list to channels the user may see. A
 * page-cache flag, "isdefaultfilter", decides the mode. While the flag is absent, the list shows
 * only the logged-in channel, and the filter panel's channel field defaults to it. Once a search
 * names a channel, filterContainerSearchClick sets the flag, and setFilter then widens the query
 * to all authorized channels. The combo items and the F7 picker are limited to the same authorized
 * set.
 */
package kd.occ.ococic.formplugin.invacc;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.ocbase.formplugin.template.FilterContainerBeforeF7SelectTemplate;
import kd.occ.ocbase.formplugin.template.FilterContainerInitTemplate;

/**
 * @description: 渠道商库存账户查询列表-b2b门户
 */
public class ChannelInvAccB2bList extends OcbaseListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = null;
        // The flag stays absent until a search carries a non-empty channel condition. Once it is
        // set to "0", nothing here clears it, so later loads stay in authorized-channel mode.
        if (this.getPageCache().get("isdefaultfilter") == null) {
            //默认查询当前登录渠道商数据
            filter = new QFilter("channelid", QCP.equals, B2BUserHelper.getLoginChannelId());
        } else {
            //通过过滤器面板指定渠道商查询时,则走授权渠道查询数据
            filter = new QFilter("channelid", QCP.in, CUserHelper.getAuthorizedChannelIdList());
        }
        e.getQFilters().add(filter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        FilterContainerInitTemplate.initContainerFilterComboItem(this, e, "channelid", "ocdbd_channel",getChannelFilter());

        //未通过过滤器面板指定渠道商时,下拉项默认当前登录渠道商
        if (this.getPageCache().get("isdefaultfilter") == null) {
            // The default goes on the "channelid.number" column, and it is skipped when the panel
            // has no such column.
            FilterColumn filterColumn = e.getFilterColumn("channelid.number");
            if (filterColumn != null) {
                filterColumn.setDefaultValue(String.valueOf(B2BUserHelper.getLoginChannelId()));
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Once the flag is set there is nothing more to record, so the scan of the submitted
        // filters is skipped.
        if (this.getPageCache().get("isdefaultfilter") != null) {
            return;
        }

        Map<String, List<Map<String, List<Object>>>> filtervalues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilters = filtervalues.get("customfilter");
        if (customfilters == null) {
            return;
        }
        for (Map<String, List<Object>> filteritem : customfilters) {
            String fieldName = filteritem.get("FieldName").get(0).toString();
            List<Object> items = filteritem.get("Value");

            // Any custom filter whose field name begins with "channelid" and holds at least one
            // value switches the flag, so sub-fields such as "channelid.number" also match.
            if (fieldName.startsWith("channelid") && !items.isEmpty()) {
                this.getPageCache().put("isdefaultfilter", "0");
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        FilterContainerBeforeF7SelectTemplate.filterContainerBeforeF7Select(e, "channelid", getChannelFilter());
    }

    private QFilter getChannelFilter() {
        List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
        return new QFilter("id", QCP.in, channelIdList);
    }
}
