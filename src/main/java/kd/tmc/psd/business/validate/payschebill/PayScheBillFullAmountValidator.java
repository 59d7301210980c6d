/*
 * Checks payment schedule bills on save in two stages. First, if the operation carries serialized
 * schedule calculation models under the option variable "key_payschemodel", every merged row that
 * is not bill dibs must be fully scheduled; otherwise the whole save fails with the offending
 * batch numbers. Next it gathers the source bill numbers of entries from "cas_payapplybill" and
 * asks PayScheHelper which of them allow partial payment. A second pass over the entries then
 * records per-bill errors for mixing fund and draft amounts, and for partial scheduling of
 * applications that do not allow it.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * @description: 
 * 保存时，合并批次必须全额排程
 * 保存时，通过发起排款或发起排票生成的排程处理单不能款和票混合排程，资金付款申请单不可部分排款或部分排票
 */
public class PayScheBillFullAmountValidator extends AbstractTmcBizOppValidator {
	private static Log logger = LogFactory.getLog(PayScheBillFullAmountValidator.class);

	@Override
	public List<String> getSelector() {
        List<String> list = new ArrayList<>();
        list.add("entryentity");
        list.add("entryentity.e_sourcebilltype");
        list.add("entryentity.e_balanceamt");
        list.add("entryentity.e_amount");
        list.add("entryentity.e_draftamt");
        return list;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// When the variable is absent the default is an empty string, so the full-amount check is
		// skipped entirely.
		String cacheDataStr = getOption().getVariableValue("key_payschemodel", "");
		if(EmptyUtil.isNoEmpty(cacheDataStr)) {
			List<PayScheCalcModel> scheDataList = PayScheCalcModel.deserializeList(cacheDataStr);
			fullAmountValidate(scheDataList);
		}
		// A set keeps each source bill number once, so the helper query gets no duplicates.
		Set<String> sourceBillNos = new HashSet<>(16);
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject dynamic = data.getDataEntity();
			DynamicObjectCollection entryEntities = dynamic.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryEntities) {
				String sourceBillType = dynamicObject.getString("e_sourcebilltype");
				if(!"cas_payapplybill".equals(sourceBillType)) {
					continue;
				}
				String sourceBillNo = dynamicObject.getString("e_sourcebillnumber");
				sourceBillNos.add(sourceBillNo);
			}
		}
		Map<String,Boolean> isPartPaymentMap = new HashMap<>(16);
		// The helper is queried only when payment application entries exist; otherwise the map
		// stays empty.
		if(sourceBillNos.size() > 0){
			isPartPaymentMap = PayScheHelper.isPartPaymentBySourceBillNo(sourceBillNos);
		}
		// An empty map returns here, before the second loop, so the mixing checks below run only
		// when some payment application numbers were found in the helper's result.
		if(isPartPaymentMap.size() == 0){
			return;
		}
		
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject dynamic = data.getDataEntity();
			DynamicObjectCollection entryEntities = dynamic.getDynamicObjectCollection("entryentity");
			boolean isFund = dynamic.getBoolean("isfund");
			boolean isDraft = dynamic.getBoolean("isdraft");
			for (DynamicObject dynamicObject : entryEntities) {
				String sourceBillType = dynamicObject.getString("e_sourcebilltype");
				BigDecimal balanceAmount = dynamicObject.getBigDecimal("e_balanceamt");
				BigDecimal amount = dynamicObject.getBigDecimal("e_amount");
				BigDecimal draftAmount = dynamicObject.getBigDecimal("e_draftamt");
				// A fund bill must carry a zero draft amount; compareTo treats 0 and 0.00 as
				// equal, which equals() would not.
				if(isFund && BigDecimal.ZERO.compareTo(draftAmount) != 0){
					this.addErrorMessage(data, ResManager.loadKDString("通过发起排款或发起排票生成的排程处理单不支持款和票混合排程", "PayScheBillFullAmountValidator_3", "tmc-psd-business"));
				}
				if(isDraft && BigDecimal.ZERO.compareTo(amount) != 0){
					this.addErrorMessage(data, ResManager.loadKDString("通过发起排款或发起排票生成的排程处理单不支持款和票混合排程", "PayScheBillFullAmountValidator_3", "tmc-psd-business"));
				}
				if(!"cas_payapplybill".equals(sourceBillType)){
					continue;
				}
				String sourceBillNo = dynamicObject.getString("e_sourcebillnumber");

				// Only numbers the helper mapped to false are checked; a missing key or true means
				// partial scheduling is allowed.
				if(!isPartPaymentMap.containsKey(sourceBillNo) || isPartPaymentMap.get(sourceBillNo)){
					continue;
				}
				// The helper judges from the balance, draft and cash amounts whether this entry
				// schedules only part of the application.
				Boolean isSchePartPayment = PayScheHelper.isSchePartPayment(balanceAmount, draftAmount, amount);
				if(isSchePartPayment){
					this.addErrorMessage(data, ResManager.loadKDString("资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。", "PayScheBillFullAmountValidator_1", "tmc-psd-business"));
				}
			}
		}
	}

	/**
	 * 保存时，合并批次必须全额排程
	 */
	private void fullAmountValidate(List<PayScheCalcModel> scheDataList){
		// Keeps only non-null rows that belong to a merged archive and are not bill dibs.
		List<PayScheCalcModel> mergeDataList = scheDataList.parallelStream()
				.filter(o -> Objects.nonNull(o) && o.isArchiveMerger() && !o.isBillDibs())
				.collect(Collectors.toList());
		if(EmptyUtil.isNoEmpty(mergeDataList)){
			// Decimal places are looked up once per distinct currency id and reused for every row.
			Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(
					mergeDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
			// A set lists each failing batch number only once in the message.
			Set<String> batchnumSet = new HashSet<>();
			mergeDataList.forEach(
					data -> {
						// Applied amount converted by the exchange rate must equal cash plus draft
						// at currency scale; e.g. 100 × 6.5 = 650.00 passes against 600 + 50, but
						// 600 + 40 = 640.00 flags the batch.
						BigDecimal applyAmt = data.getApplyAmt().multiply(data.getExchangerate()).setScale(
								scaleMap.get(data.getCurrencyId()),RoundingMode.HALF_UP);
						BigDecimal totalAmt = data.getScheAmt().add(data.getDraftBillAmt()).setScale(
								scaleMap.get(data.getCurrencyId()),RoundingMode.HALF_UP);
						if(applyAmt.compareTo(totalAmt) != 0) {
							batchnumSet.add(data.getBatchnum());
						}
					}
			);
			if(EmptyUtil.isNoEmpty(batchnumSet)) {
				String numStr = String.join(",", batchnumSet);
				logger.info("--- PayScheBillFullAmountValidator,fullAmountValidate: error numStr={}", numStr);
				String errormsg = String.format(ResManager.loadKDString("操作失败。合并批次号%s未全额排程，请修改后再保存。", "PayScheBillFullAmountValidator_2", "tmc-psd-business"), numStr);
				// Throwing instead of adding an entity error aborts the whole save, not just one
				// bill.
				throw new KDBizException(errormsg);
			}
		}
	}
}
