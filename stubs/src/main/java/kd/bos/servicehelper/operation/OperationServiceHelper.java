// Stand-in for the host platform's operation engine: validators, then the op services' hooks around the host's own work.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class OperationServiceHelper {

    /** Runs an operation on the given entities or on the stored bills with the given ids. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] dataOrIds, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        JSONObject op = type.getOperation(operateKey);
        if (op == null) {
            throw new KDBizException(String.format("%s has no operation %s", entityName, operateKey));
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        String opName = op.getString("name") == null ? operateKey : op.getString("name");
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : dataOrIds) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.find(entityName, item);
            if (bill != null) {
                bills.add(bill);
            }
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String name : names(op, "services")) {
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) create(name);
            service.initialize(opt, result);
            services.add(service);
        }
        Set<Integer> failed = new HashSet<>();
        try {
            for (String name : names(op, "validators")) {
                AbstractValidator validator = (AbstractValidator) create(name);
                validator.initialize(entityName, operateKey, opName, opt, extended);
                validator.validate();
                failed.addAll(validator.getFailedIndexes());
                if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                }
            }
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (ExtendedDataEntity data : extended) {
            if (!failed.contains(data.getDataEntityIndex())) {
                passed.add(data);
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if ("save".equals(op.getString("type"))) {
            // the host gives new bills and entry rows their ids before the services run
            Arrays.stream(data).forEach(Store::assignIds);
        }
        Object snapshot = null;
        try {
            for (AbstractTmcBizOppService service : services) {
                service.beforeProcess(passed);
            }
            snapshot = Store.snapshot();
            for (AbstractTmcBizOppService service : services) {
                service.process(data);
            }
            for (AbstractTmcBizOppService service : services) {
                service.beforeCommit(data);
            }
            hostWork(op.getString("type"), type, data);
        } catch (RuntimeException e) {
            if (snapshot != null) {
                Store.restore(snapshot);
            }
            for (AbstractTmcBizOppService service : services) {
                service.handlerException(data);
            }
            fail(result, e);
            services.forEach(s -> s.onReturnOperation(result));
            return result;
        }
        for (DynamicObject bill : data) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        try {
            for (AbstractTmcBizOppService service : services) {
                service.afterProcess(data);
            }
        } catch (RuntimeException e) {
            fail(result, e);
        }
        services.forEach(s -> s.onReturnOperation(result));
        return result;
    }

    private static void hostWork(String opType, MainEntityType type, DynamicObject[] data) {
        if ("delete".equals(opType)) {
            for (DynamicObject bill : data) {
                Store.delete(type.getName(), bill.getPkValue());
            }
            return;
        }
        if ("submit".equals(opType) || "audit".equals(opType)) {
            for (DynamicObject bill : data) {
                bill.set("billstatus", "submit".equals(opType) ? "B" : "C");
            }
        }
        if (!"donothing".equals(opType)) {
            SaveServiceHelper.save(data);
        }
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        if (!(e instanceof KDBizException)) {
            e.printStackTrace();
        }
        return result;
    }

    private static List<String> names(JSONObject op, String key) {
        JSONArray names = op.getJSONArray(key);
        return names == null ? new ArrayList<>() : names.toJavaList(String.class);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create plug-in " + className + ": " + e);
        }
    }
}
