/*
 * Saves schedule bills. beforeProcess can stop the save when bills pushed from one source bill
 * only partly passed validation, and it copies acctbank into accountbanks or accountcash depending
 * on the account type. process copies the item payee into the payee fields and, for bills without
 * an exchange rate table, takes the company's table from cas_cashmgtinit and computes the rate.
 * The source check runs only when pushScheBillMap was given through the second constructor.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 排程单保存服务
 *
 */
public class PayScheBillSaveService extends AbstractTmcBizOppService {

		private static Log logger = LogFactory.getLog(PayScheBillSaveService.class);
		
	    /**
	     * 推送的排程单信息：key： 来源单据id_来源单据类型， v : 排程单id
	     */
	    private Map<String, Set<Object>> pushScheBillMap;

		/**
		 * Uses the same keys as pushScheBillMap; an empty value means no error, and a non-empty
		 * value is the joined message for a source bill whose bills were partly rejected.
		 */
		protected Map<String, String> sourceBillValidMap = new HashMap<>(16);

		public PayScheBillSaveService(){

		}

	    public PayScheBillSaveService(Map<String, Set<Object>> pushScheBillMap){
            this.pushScheBillMap = pushScheBillMap;
        }

		@Override
	    public List<String> getSelector() {
	        List<String> selector = super.getSelector();
	        selector.add("company");
	        selector.add("exratetable");
	        selector.add("exchangerate");
	        selector.add("currency");
	        selector.add("paycurrency");
	        selector.add("acctbanktype");
	        selector.add("acctbank");
	        selector.add("accountbanks");
	        selector.add("accountcash");
			selector.add("sourcebilltype");
			selector.add("sourcebillid");

			return selector;
	    }
	    
	    /**
	     * The map must be built before the loop, because the loop only reads it. Only new bills
	     * (not loaded from the database) with a source bill type are checked, and one partial
	     * failure throws and aborts the whole save.
	     */
	    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
			buildSourceBillValidMap();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject payScheBill = dataEntity.getDataEntity();
				if(pushScheBillMap != null && !pushScheBillMap.isEmpty()){
					String sourcebilltype = payScheBill.getString("sourcebilltype");
					if(!EmptyUtil.isEmpty(sourcebilltype) && !payScheBill.getDataEntityState().getFromDatabase()){
						String key = payScheBill.getLong("sourcebillid") + "_" + sourcebilltype;
						String errorMsg = sourceBillValidMap.get(key);
						if(EmptyUtil.isNoEmpty(errorMsg)){
							throw new KDBizException(errorMsg);
						}
					}
				}
				// A type of bd_accountbanks means a bank account; any other type is treated as a
				// cash account.
				Object account = payScheBill.get("acctbank");
				if("bd_accountbanks".equals(payScheBill.getString("acctbanktype"))){
					payScheBill.set("accountbanks", account);
				}else{
					payScheBill.set("accountcash", account);
				}
			}

	    }

	/**
	 * 构建来源单据验证结果
	 */
	private void buildSourceBillValidMap(){
		// Reads this operation's validation errors, so it relies on validation having run before
		// beforeProcess.
		if (pushScheBillMap != null && !pushScheBillMap.isEmpty()) {
			List<ValidateResult> validateErrors = getOperationResult().getValidateResult().getValidateErrors();
			if (EmptyUtil.isNoEmpty(validateErrors)) {
				//校验全通过，则此时validateErrors为空
				Map<Object, String> failPkMap = validateErrors.stream().map(AbstractOperationResult::getAllErrorInfo).filter(EmptyUtil::isNoEmpty).flatMap(Collection::stream).collect(Collectors.toMap(OperateInfo::getPkValue, OperateInfo::getMessage, (o1, o2) -> o1));
				for (Map.Entry<String, Set<Object>> entry : pushScheBillMap.entrySet()) {
					Set<Object> scheBillPks = entry.getValue();
					int size = scheBillPks.size();
					int sucSize = 0;
					int failSize = 0;
					StringBuilder errorMsg = new StringBuilder();
					for(Object scheBillPk : scheBillPks){
						if(failPkMap.containsKey(scheBillPk)){
							failSize ++;
							errorMsg.append(errorMsg.length() > 0 ? "<\\br>" : "").append(failPkMap.get(scheBillPk));
						} else {
							sucSize ++;
						}
					}
					// A source bill whose bills all passed, or all failed, gets no error. A mixed
					// result stores the joined messages: with 3 bills and 1 failed, size is 3,
					// sucSize 2 and failSize 1, so the message is kept.
					if(size == sucSize || size == failSize){
						sourceBillValidMap.put(entry.getKey(), "");
					} else {
						sourceBillValidMap.put(entry.getKey(), errorMsg.toString());
					}
				}
			} else {
				// With no validation errors, every source key is recorded as successful.
				pushScheBillMap.forEach((k, v) -> {
					sourceBillValidMap.putIfAbsent(k, ""); //成功
				});
			}
		}
	}

	    public void process(DynamicObject[] dataEntities) throws KDException {
	    	// Collects company ids only for bills with no exchange rate table; each such bill must
	    	// have a company.
	    	List<Long> orgList = Arrays.stream(dataEntities).filter(v -> EmptyUtil.isEmpty(v.get("exratetable"))).map(v -> v.getDynamicObject("company").getLong("id")).collect(Collectors.toList());
			DynamicObject[] cashMgtInits = TmcDataServiceHelper.load("cas_cashmgtinit", "org,exratetable", 
					new QFilter("org","in",orgList).toArray());
	    	// Maps org id to its cash management exchange rate table; on duplicates the first one
	    	// is kept.
	    	HashMap<Long, DynamicObject> orgExratMap = Arrays.stream(cashMgtInits).collect(Collectors.toMap(v -> v.getDynamicObject("org").getLong("id"),
					p -> p.getDynamicObject("exratetable"), (o1, o2) -> o1, HashMap::new));
	    	for (DynamicObject dataEntity : dataEntities) {
				// When an item payee is set, it overrides payee and payeename.
				DynamicObject itempayeeDo = dataEntity.getDynamicObject("itempayee");
	            if(EmptyUtil.isNoEmpty(itempayeeDo)){
                    dataEntity.set("payee", itempayeeDo.getPkValue());
                    dataEntity.set("payeename", itempayeeDo.getString("name"));
	            }
	    		if(EmptyUtil.isEmpty(dataEntity.get("exratetable"))) {
					long orgId = dataEntity.getDynamicObject("company").getLong("id");
					DynamicObject initExrateTable = orgExratMap.get(orgId);
					if (null != initExrateTable) {
						dataEntity.set("exratetable", initExrateTable);
						DynamicObject srcCurrency = dataEntity.getDynamicObject("currency");
						DynamicObject targetCurrency = dataEntity.getDynamicObject("paycurrency");
						// The rate stays 1 when the source currency and pay currency are the same;
						// otherwise it is looked up in the table for expectdate.
						BigDecimal exchangeRate = BigDecimal.ONE;
						if (srcCurrency.getLong("id") != targetCurrency.getLong("id")) {
							Date expectDate = dataEntity.getDate("expectdate");
							exchangeRate = BaseDataServiceHelper.getExchangeRate(initExrateTable.getLong("id"), srcCurrency.getLong("id"), targetCurrency.getLong("id"), expectDate);
						}
						dataEntity.set("exchangerate", exchangeRate);
					}
				}
                logger.info("待保存的排程单数据: {}", dataEntity.getPkValue());
	    	}
	    }
}
