/*
 * Edit-form logic for a channel stock-in bill. Pickers for the receiving channel, item and unit
 * are filtered, and the item picker will not open until a receiving channel is chosen. The item
 * and material values switch the lot, serial and auxiliary-property fields on or off, both when
 * data is bound and when the user changes them. Quantity and unit changes, and Excel import,
 * recompute the base quantity from the entered quantity.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * 渠道其他入库单编辑插件
 *
 */
public class ChannelInListEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Picker events for these fields are routed to beforeF7Select below.
		addF7Listener(this, new String[] { "itemid", "materialid", "inchannelid", "unitid" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Passing true on bind only sets the controls; a material change made by the user also
		// clears auxptyid when the new material has no auxiliary properties.
		itemPropertyChanged(true);
		materialPropertyChanged(true);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		switch (e.getProperty().getName()) {
		case "itemid":
			itemPropertyChanged(false);
			break;
		case "materialid":
			materialPropertyChanged(false);
			break;
		// Both qty and unitid recompute baseqty, because the converted quantity depends on the
		// entered amount and on the unit it is expressed in.
		case "qty":
			qtyPropertyChanged(false);
			break;
		case "unitid":
			qtyPropertyChanged(false);
			break;
		default:
			break;
		}
	}
	
	@Override 
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		//从excel导入完数据后，增加执行单位转换代码处理
		//处理数量单位问题
		QtyProp srcQtyProp = (QtyProp) this.getModel().getProperty("qty");
		// Imported data gets baseqty converted from qty here through the platform helper, which
		// works on these two quantity properties of the model.
		QtyProp distQtyProp = (QtyProp) this.getModel().getProperty("baseqty");
	       
		UnitConvertHelper.convertQty(srcQtyProp, distQtyProp, this.getModel(), new StringBuilder());
		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		switch (e.getProperty().getName()) {
		case "inchannelid":
			F7Utils.addCustomF7Filter(e, CUserHelper.getAuthorizedChannelFilter());
			break;
		case "itemid":
			long inChannelId = getInChannelId();
			// An id of 0 means no receiving channel is set; the item list depends on that channel,
			// so the picker is cancelled with a message.
			if (inChannelId == 0l) {
				this.getView().showMessage(
						ResManager.loadKDString("请先选择入库渠道", "ChannelInListEdit_0", "occ-ococic-formplugin", new Object[] {}));
				e.setCancel(true);
			} else {
				// Items are limited to those available to the receiving channel, and combination
				// goods are excluded by their item type id.
				QFilter itemFilter = ItemNSaleControlUtil.getMyItemFilter(getInChannelId(), false);
				itemFilter.and(
				        new QFilter("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()))
				    );
				F7Utils.addCustomF7Filter(e, itemFilter);
			}
			break;
		case "unitid":
			setUnitIdEntryF7Select(e);
			break;
		default:
			break;
		}
	}


	// 点击物料的计量单位字段时
	private void setUnitIdEntryF7Select(BeforeF7SelectEvent e) {
		// 校验选择商品
		if (!verifyItem()) {
			e.setCancel(true);
			return;
		}
		//获取物料和基本计量单位的ID
		Object materialId = getF7PKValue("materialid");
		// A missing material or base unit becomes id 0 in the lookup below, and the picker then
		// offers only the unit ids QueryUtil returns for that pair.
		Object baseUnitId = getF7PKValue("baseunitid");
        
        //根据物料ID和基本计量单位的官方单位换算集合中添加过滤条件
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId == null ? 0l : Long.valueOf(materialId.toString()), baseUnitId == null? 0l : Long.valueOf(baseUnitId.toString()), "1");
        
        //创建过滤条件
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        
        //把过滤条件加到f7上
        F7Utils.addF7Filter(e, fixconFilter);
	}

	// 校验选择商品
	private boolean verifyItem() {
		// Shows a tip and returns false when no item is chosen, which makes the caller cancel the
		// unit picker.
		Object itemId = getF7PKValue("itemid");
		if (itemId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择商品。",
					"ChannelInListEdit_1", "occ-ococic-formplugin", new Object[] {}));
			return false;
		}
		return true;
	}

	// 当商品id改变时触发商品逻辑
	private void itemPropertyChanged(boolean isOnlySetControl) {

		// Lot fields follow the item's lot flag. Serial fields are enabled only when the item uses
		// serial numbers and the receiving channel's snmanager is A. With no item, all of these
		// fields are disabled and optional.
		DynamicObject item = this.getF7Value("itemid");
		if (item != null) {
			boolean isenablelot = item.getBoolean("enablelot");
			setMustInput("lotnumber", isenablelot);
			setEnable("lotnumber", isenablelot);
			setEnable("producedate", isenablelot);
			setEnable("expirydate", isenablelot);

			//判断是否启用序列号
			boolean isenableserial = item.getBoolean("enableserial");
			if (isenableserial) {
				DynamicObject inChannel = (DynamicObject)this.getModel().getValue("inchannelid");
				//渠道库存序列号管理模式
				String snmanager = DynamicObjectUtils.getString(inChannel, "snmanager");
				// Any mode other than A turns the serial fields off even for a serial-tracked
				// item.
				if (!snmanager.equals("A"))
					isenableserial = false;
			}
			setMustInput("serialnumber", isenableserial);
			setEnable("serialnumber", isenableserial);
			setEnable("auxsno", isenableserial);
			setEnable("auxsnt", isenableserial);
			setEnable("outboxno", isenableserial);
			setEnable("packageno", isenableserial);
		} else {
			setMustInput("lotnumber", false);
			setEnable("lotnumber", false);
			setEnable("producedate", false);
			setEnable("expirydate", false);

			setMustInput("serialnumber", false);
			setEnable("serialnumber", false);
			setEnable("auxsno", false);
			setEnable("auxsnt", false);
			setEnable("outboxno", false);
			setEnable("packageno", false);

		}
	}

	// 当物料id改变时触发物料逻辑
	private void materialPropertyChanged(boolean isOnlySetControl) {

		// auxptyid becomes required and editable only for materials that use auxiliary properties;
		// with no material it is treated like a material that does not.
		DynamicObject material = this.getF7Value("materialid");
		if (material != null) {
			enableControl("auxptyid", material.getBoolean("isuseauxpty"), isOnlySetControl);
		} else {
			enableControl("auxptyid", false, isOnlySetControl);
		}
	}

	// 当转换的数量字段改变时触发计量单位换算逻辑
	private void qtyPropertyChanged(boolean isOnlySetControl) {

		// 1.获取计量单位换算的必要条件:物料,基本单位,数量
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");

		DynamicObject materiel = this.getF7Value("materialid");
		// A missing material or unit leaves its id at 0 for the conversion call.
		long materielId = 0l;
		if (materiel != null) {
			materielId = (long) materiel.getPkValue();
		}
		// 数量单位
		DynamicObject unit = this.getF7Value("unitid");
		long srcUnitId = 0l;
		if (unit != null) {
			srcUnitId = (long) unit.getPkValue();
		}

		// 基本计量单位
		DynamicObject baseunit = this.getF7Value("baseunitid");

		long baseUnitId = 0l;
		// 换算后的数量
		BigDecimal baseQty = BigDecimal.ZERO;

		// Without a base unit no conversion runs and baseqty is set to zero. The ocbase helper is
		// named in full because the imported UnitConvertHelper is the platform one used in
		// afterImportData.
		if (baseunit != null) {
			baseUnitId = (long) baseunit.getPkValue();
			// 获取库存单位换算后的数量
			baseQty = kd.occ.ocbase.business.helper.UnitConvertHelper.calculateDestQty(qty, materielId, srcUnitId, baseUnitId);
		}

		// 赋值换算后的数量
		this.setValue("baseqty", baseQty);

	}

	private void enableControl(String key, boolean isEnable, boolean isOnlySetControl) {
		if (isEnable) {
			setMustInput(key, true);
			setEnable(key);
		} else {
			setMustInput(key, false);
			setUnEnable(key);
			// The value is cleared only on a change made by the user; the bind-time call leaves it
			// in place.
			if (!isOnlySetControl) {
				setValue(key, null);
			}
		}
	}

	/**
	 * Picks between the one-argument enable and disable calls by the flag.
	 */
	private void setEnable(String key, boolean isEnable) {
		if (isEnable)
			setEnable(key);
		else
			setUnEnable(key);
	}

	/**
	 * Returns 0 when no receiving channel is chosen, which beforeF7Select treats as missing.
	 */
	private long getInChannelId() {
		Object inChannelId = getF7PKValue("inchannelid");
		return inChannelId == null ? 0l : (long) inChannelId;
	}
}
