/*
 * Holds one row of the processing bill's calculation entry as a map from calculation property name
 * to PaySchePropVal, plus a few flags and the row's draft entries kept outside that map. Typed
 * getters read the raw value through getCalcPropVal and convert it: ids become Long, amounts
 * become BigDecimal with absent meaning zero, and flags accept Boolean, "1" or "true". Setters go
 * through setCalcPropVal, which adds a bare entry when the property is missing. reCalcBalance
 * derives e_balanceamt from the apply, schedule and draft amounts, so those must be set before it
 * is called. initPayScheDraftInfo stamps every draft row with e_id, so the schedule id must be in
 * the map first.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款排程算法模型：按计算属性（排程处理单计算分录 entryentity 的字段）存放的属性值
 */
public class PayScheCalcModel {

    /**
     * Keyed by calculation property name. The constructor stores the given map itself rather than
     * a copy, so writes through the setters show in the caller's map too.
     */
    private Map<String, PaySchePropVal> dataMap;

    /**
     * Held as a field rather than in dataMap, so a copy of the model must carry it over
     * separately.
     */
    private Long payBillId;

    private boolean skipPropertyChange;

    private boolean notMatchAutoScheRule;

    /**
     * Defaults to true; only the accessor pair reads or changes it here.
     */
    private boolean oldInitDraftInfo = true;

    /**
     * Starts empty and is replaced wholesale by initPayScheDraftInfo or setPayScheDraftInfos.
     */
    private List<PayScheDraftInfo> payScheDraftInfos = new ArrayList<>();

    /**
     * Null until set.
     */
    private List<PayScheCalcModel> mergeScheduleList;

    public PayScheCalcModel() {
        // A fresh mutable map is needed because setCalcPropVal adds entries to it.
        this(new HashMap<>());
    }

    public PayScheCalcModel(Map<String, PaySchePropVal> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * 排程处理单计算分录的类型
     */
    public static DynamicObjectType getCalcEntryType() {
        // Reads the row type of entryentity on psd_schedealbill from the metadata cache;
        // PayScheServiceImpl uses it to tell basedata properties apart when it assigns values.
        return ((EntryProp) EntityMetadataCache.getDataEntityType("psd_schedealbill").getProperty("entryentity")).getItemType();
    }

    /**
     * 由页面缓存中的 JSON 还原算法模型列表
     */
    public static List<PayScheCalcModel> deserializeList(String json) {
        List<PayScheCalcModel> list = JSON.parseArray(json, PayScheCalcModel.class);
        // A null parse result is turned into an empty mutable list, so callers can iterate or add
        // without a null check.
        return list == null ? new ArrayList<>() : list;
    }

    public Map<String, PaySchePropVal> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, PaySchePropVal> dataMap) {
        this.dataMap = dataMap;
    }

    public Object getCalcPropVal(String calcProp) {
        // Returns null both when the property is missing and when its stored data is null.
        PaySchePropVal propVal = dataMap.get(calcProp);
        return propVal == null ? null : propVal.getData();
    }

    private void setCalcPropVal(String calcProp, Object val) {
        // An entry created here carries only its calculation property name; scheProp and the flags
        // stay unset, so a lookup by bill field name will not find it.
        dataMap.computeIfAbsent(calcProp, k -> {
            PaySchePropVal propVal = new PaySchePropVal();
            propVal.setScheCalcProp(k);
            return propVal;
        }).setData(val);
    }

    private Long getLongVal(String calcProp) {
        Object val = getCalcPropVal(calcProp);
        // Basedata stored as a DynamicObject yields its primary key.
        if (val instanceof DynamicObject) {
            val = ((DynamicObject) val).getPkValue();
        }
        // Null and the empty string both give null; otherwise the text is parsed, so "123" gives
        // 123L and non-numeric text throws NumberFormatException.
        return val == null || "".equals(val) ? null : Long.valueOf(val.toString());
    }

    private BigDecimal getAmtVal(String calcProp) {
        Object val = getCalcPropVal(calcProp);
        // A missing or empty amount counts as zero, so "12.50" gives 12.50 and null gives 0, which
        // keeps the balance arithmetic free of null checks.
        return val == null || "".equals(val) ? BigDecimal.ZERO : new BigDecimal(val.toString());
    }

    private String getStringVal(String calcProp) {
        Object val = getCalcPropVal(calcProp);
        return val == null ? null : val.toString();
    }

    private boolean getBooleanVal(String calcProp) {
        Object val = getCalcPropVal(calcProp);
        // Boolean.TRUE and the strings "1" or "true" give true; "0", "false", null or any other
        // value give false.
        return val instanceof Boolean ? (Boolean) val : val != null && ("1".equals(val.toString()) || "true".equals(val.toString()));
    }

    private List<Long> getIdsVal(String calcProp) {
        Object val = getCalcPropVal(calcProp);
        if (val == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        // Accepts a Collection or an Object array, and each element is parsed from its text, so
        // ["5", 6] gives [5, 6]. Any other value type fails the cast to Object[].
        for (Object id : val instanceof Collection ? (Collection<?>) val : Arrays.asList((Object[]) val)) {
            ids.add(Long.valueOf(id.toString()));
        }
        // 模型改存转换后的列表，调用方对返回列表的增删即作用于模型
        setCalcPropVal(calcProp, ids);
        return ids;
    }

    /**
     * 由排程单票据分录初始化票据信息
     */
    public void initPayScheDraftInfo(DynamicObjectCollection draftInfoEntry) {
        // A new list is assigned rather than the old one cleared, so a list another model still
        // holds is left untouched.
        payScheDraftInfos = new ArrayList<>();
        for (DynamicObject row : draftInfoEntry) {
            PayScheDraftInfo draftInfo = new PayScheDraftInfo();
            // Every row takes the current e_id, so setScheId must come before this call.
            draftInfo.setPayScheId(getScheId());
            DynamicObject draft = row.getDynamicObject("de_draftinfo");
            // A row without a draft gets a null draft id.
            draftInfo.setDraftId(draft == null ? null : (Long) draft.getPkValue());
            draftInfo.setTransferAmt(row.getBigDecimal("de_transferamt"));
            draftInfo.setDraftLogId(row.getLong("de_draftlogid"));
            payScheDraftInfos.add(draftInfo);
        }
    }

    public List<PayScheDraftInfo> getPayScheDraftInfos() {
        return payScheDraftInfos;
    }

    public void setPayScheDraftInfos(List<PayScheDraftInfo> payScheDraftInfos) {
        this.payScheDraftInfos = payScheDraftInfos;
    }

    public Long getScheId() {
        return getLongVal("e_id");
    }

    public void setScheId(Long scheId) {
        setCalcPropVal("e_id", scheId);
    }

    public String getScheNumber() {
        return getStringVal("e_billno");
    }

    public Long getOrgId() {
        return getLongVal("e_company");
    }

    public Long getCurrencyId() {
        return getLongVal("e_currency");
    }

    public BigDecimal getExchangerate() {
        return getAmtVal("e_exchangerate");
    }

    public String getScheStatus() {
        return getStringVal("e_schedulstatus");
    }

    public String getFreezeStatus() {
        return getStringVal("e_freezestatus");
    }

    public String getBatchnum() {
        return getStringVal("e_batchnum");
    }

    public void setBatchnum(String batchnum) {
        setCalcPropVal("e_batchnum", batchnum);
    }

    public void setMasterData(boolean masterData) {
        setCalcPropVal("e_ismasterdata", masterData);
    }

    public boolean isBillDibs() {
        return getBooleanVal("e_isbilldibs");
    }

    /**
     * 属于合并排程的批次
     */
    public boolean isArchiveMerger() {
        // A non-empty batch number alone marks the row as part of a merged schedule.
        return EmptyUtil.isNoEmpty(getBatchnum());
    }

    public BigDecimal getApplyAmt() {
        return getAmtVal("e_applyamt");
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        setCalcPropVal("e_applyamt", applyAmt);
    }

    public BigDecimal getScheAmt() {
        return getAmtVal("e_amount");
    }

    public void setScheAmt(BigDecimal scheAmt) {
        setCalcPropVal("e_amount", scheAmt);
    }

    public BigDecimal getDraftBillAmt() {
        return getAmtVal("e_draftamt");
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        setCalcPropVal("e_draftamt", draftBillAmt);
    }

    public BigDecimal getBalance() {
        return getAmtVal("e_balanceamt");
    }

    /**
     * 重新计算排程可用余额：申请金额减排款金额和排票金额，按币种精度（为空时不取整）四舍五入
     */
    public void reCalcBalance(Integer scale) {
        // Missing amounts count as zero. For example, apply 100, schedule 30 and draft 20 give 50;
        // with scale 2 and HALF_UP rounding, 50.005 becomes 50.01.
        BigDecimal balance = getApplyAmt().subtract(getScheAmt()).subtract(getDraftBillAmt());
        // A null scale stores the exact difference without rounding.
        setCalcPropVal("e_balanceamt", scale == null ? balance : balance.setScale(scale, RoundingMode.HALF_UP));
    }

    public Long getSettleTypeId() {
        return getLongVal("e_settletype");
    }

    public String getPayChannel() {
        return getStringVal("e_paymentchannel");
    }

    public Long getAcctBankId() {
        return getLongVal("e_acctbank");
    }

    public Long getApplyAcct() {
        return getLongVal("e_applyacctbank");
    }

    public Long getDraftSettleTypeId() {
        return getLongVal("e_draftsettletype");
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        setCalcPropVal("e_draftsettletype", draftSettleTypeId);
    }

    public String getDraftpaychannel() {
        return getStringVal("e_draftpaychannel");
    }

    public void setDraftpaychannel(String draftpaychannel) {
        setCalcPropVal("e_draftpaychannel", draftpaychannel);
    }

    public String getDraftPayMethod() {
        return getStringVal("e_draftpaymethod");
    }

    public void setDraftPayMethod(String draftPayMethod) {
        setCalcPropVal("e_draftpaymethod", draftPayMethod);
    }

    public Long getDraftAcctBankId() {
        return getLongVal("e_draftpayacct");
    }

    public void setDraftAcctBankId(Long draftAcctBankId) {
        setCalcPropVal("e_draftpayacct", draftAcctBankId);
    }

    public List<Long> getDraftBillIds() {
        return getIdsVal("e_draftno");
    }

    public void setDraftBillIds(List<Long> draftBillIds) {
        setCalcPropVal("e_draftno", draftBillIds);
    }

    /**
     * 限定的收票银行，未设置时为空列表
     */
    public List<Long> getLimitbankIdsNoError() {
        List<Long> ids = getIdsVal("e_limitbank");
        return ids == null ? new ArrayList<>() : ids;
    }

    public void setLimitbankIds(List<?> limitbankIds) {
        setCalcPropVal("e_limitbank", limitbankIds);
    }

    public String getPayeeName() {
        return getStringVal("e_payeename");
    }

    public Long getPayeeBank() {
        return getLongVal("e_payeebank");
    }

    public Long getPaymenttypeId() {
        return getLongVal("e_paymenttype");
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public boolean isSkipPropertyChange() {
        return skipPropertyChange;
    }

    public void setSkipPropertyChange(boolean skipPropertyChange) {
        this.skipPropertyChange = skipPropertyChange;
    }

    public boolean isNotMatchAutoScheRule() {
        return notMatchAutoScheRule;
    }

    public void setNotMatchAutoScheRule(boolean notMatchAutoScheRule) {
        this.notMatchAutoScheRule = notMatchAutoScheRule;
    }

    public boolean isOldInitDraftInfo() {
        return oldInitDraftInfo;
    }

    public void setOldInitDraftInfo(boolean oldInitDraftInfo) {
        this.oldInitDraftInfo = oldInitDraftInfo;
    }

    public List<PayScheCalcModel> getMergeScheduleList() {
        return mergeScheduleList;
    }

    public void setMergeScheduleList(List<PayScheCalcModel> mergeScheduleList) {
        this.mergeScheduleList = mergeScheduleList;
    }
}
