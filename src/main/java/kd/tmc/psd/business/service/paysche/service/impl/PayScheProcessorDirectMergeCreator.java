/*
 * Creates a merged processing bill directly from start and end dates. It adds the merge fields to
 * the loaded schedule bill fields so they are available before saving. Just before the save, the
 * first bill becomes the master with a new batch number, and its merge fields are copied onto
 * every other bound bill.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.tmc.psd.business.utils.CombineUtil;

/**
 * 直接按照开始结束日期创建合并支付排程处理单
 *
 */
public class PayScheProcessorDirectMergeCreator extends PayScheProcessorDirectByStartEndDateCreator {

    /**
     * The ids are passed to the date-based parent creator unchanged.
     */
    public PayScheProcessorDirectMergeCreator(List<Long> scheBillIds) {
        super(scheBillIds);
    }

    @Override
    protected Set<String> payScheFields() {
        // Relies on the parent returning a mutable set; the merge fields are added to it so they
        // are loaded.
        Set<String> paySchePros = super.payScheFields();
        Set<String> mergePayScheFields = getMergePayScheFields();
        paySchePros.addAll(mergePayScheFields);
        return paySchePros;
    }

    @Override
    protected void beforeUpdatePayScheToDb(DynamicObject[] payScheBills) {
        // With no bills or only one there is nothing to merge, so no batch number is made and no
        // bill is marked master.
        if (ArrayUtils.isEmpty(payScheBills) || payScheBills.length == 1) {
            return;
        }
        // 获取主单,即合并的第一条支付排程单，后续将主表中的字段赋值到合并的其它排程单
        DynamicObject masterPaySche = payScheBills[0];
        // 生成批量号并标识主单
        String batchNum = CombineUtil.generateCombineNum(masterPaySche.getDynamicObject("company").getLong("id"));
        masterPaySche.set("ismasterdata", true);
        masterPaySche.set("batchnum", batchNum);

        Set<String> mergePayScheFields =getMergePayScheFields();
        //其它支付排程单
        for (int i = 1; i < payScheBills.length; i++) {
            DynamicObject payScheBill = payScheBills[i];
            // 主单的合并字段写入到合并的其它排程单
            for (String mergePayScheField : mergePayScheFields) {
                // batchnum is one of the merge fields, so with three bills, the second and third
                // get the master's new batch number along with its payment settings.
                payScheBill.set(mergePayScheField,masterPaySche.get(mergePayScheField));
            }
        }
    }

    private Set<String> getMergePayScheFields() {
        Set<String> propertys = new LinkedHashSet<>(20);
        propertys.add("batchnum");
        propertys.add("expectdate");
        propertys.add("paycurrency");
        propertys.add("settletype");
        propertys.add("paymentchannel");
        propertys.add("acctbanktype");
        propertys.add("acctbank");
        propertys.add("institutioncode");
        propertys.add("institutionname");
        propertys.add("draftpaymethod");
        propertys.add("draftsettletype");
        propertys.add("draftpaychannel");
        propertys.add("draftpayacct");
        propertys.add("transferpost");
        propertys.add("crosstrantype");
        return propertys;
    }
}
