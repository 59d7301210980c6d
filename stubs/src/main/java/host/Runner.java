// Host stand-in: does the host's part for a user, one command on a store file.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Usage: Runner &lt;store.json&gt; &lt;command&gt; ...
 * <ul>
 * <li>op &lt;entity&gt; &lt;opKey&gt; &lt;id,id,...|records.json&gt; [name=value ...]</li>
 * <li>ec &lt;service&gt; &lt;json&gt; [&lt;parameter class&gt;]</li>
 * <li>show &lt;entity&gt; [id,...]</li>
 * </ul>
 */
public class Runner {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Runner <store.json> op <entity> <opKey> <id,...|records.json> [name=value ...] | ec <service> <json> [<parameter class>] | show <entity> [id,...]");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        Store.open(file);
        String out = run(args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println(out);
        Store.write(file);
    }

    /** Runs one command on the open store and answers what came back. */
    public static String run(String command, String[] args) {
        switch (command) {
            case "op":
                return op(args[0], args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
            case "ec":
                return ec(args[0], args[1], args.length > 2 ? args[2] : null);
            case "show":
                return show(args[0], args.length > 1 ? args[1].split(",") : null);
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static String op(String entity, String opKey, String bills, String[] variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            int eq = variable.indexOf('=');
            option.setVariableValue(variable.substring(0, eq), variable.substring(eq + 1));
        }
        Object[] pks = bills.endsWith(".json") ? records(entity, bills) : Arrays.stream(bills.split(",")).map(Long::valueOf).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, pks, option);
        String[] ids = Arrays.stream(pks).map(b -> String.valueOf(b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b)).toArray(String[]::new);
        StringBuilder text = new StringBuilder("success: " + result.isSuccess() + "\n");
        if (result.getMessage() != null) {
            text.append("message: ").append(result.getMessage()).append('\n');
        }
        for (OperateInfo info : result.getAllErrorOrValidateInfo()) {
            DynamicObject bill = Store.find(entity, info.getPkValue());
            String billNo = bill != null && bill.containsProperty("billno") ? bill.getString("billno") : String.valueOf(info.getPkValue());
            text.append(info.getLevel()).append(' ').append(billNo).append(": ").append(info.getMessage()).append('\n');
        }
        return text.append(show(entity, ids)).toString();
    }

    /**
     * The bills of a records file as the bill form hands them over: a record with a stored id is
     * that record with the fields it gives replaced (an entry given replaces the whole entry), a
     * record without id is a new bill.
     */
    private static Object[] records(String entity, String file) {
        List<Object> bills = new ArrayList<>();
        try {
            for (Object item : JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))) {
                JSONObject rec = (JSONObject) item;
                DynamicObject stored = rec.containsKey("id") ? Store.find(entity, rec.get("id")) : null;
                JSONObject merged = stored == null ? new JSONObject(true) : Store.toJson(stored);
                merged.putAll(rec);
                DynamicObject bill = Store.toObject(EntityMetadataCache.getDataEntityType(entity), merged);
                bill.getDataEntityState().setFromDatabase(stored != null);
                bills.add(bill);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bills.toArray();
    }

    /**
     * Runs the eventual-consistency service registered as cloud.app.&lt;service&gt; with the JSON as
     * its CommonParam (whole numbers as Long, as the host's ids), or as the given parameter class.
     */
    private static String ec(String service, String json, String paramClass) {
        String className = DispatchServiceHelper.registrations().entrySet().stream()
                .filter(e -> e.getKey().endsWith("." + service))
                .map(Map.Entry::getValue).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no service " + service + " is registered"));
        CommonParam commonParam = new CommonParam();
        commonParam.putAll((JSONObject) longs(JSON.parseObject(json)));
        try {
            Object param = paramClass == null ? commonParam : JSON.parseObject(json, Class.forName(paramClass));
            EventualConsistencyService target = (EventualConsistencyService) Class.forName(className).getDeclaredConstructor().newInstance();
            return "success: true\nresponse: " + JSON.toJSONString(target.execute(param, null));
        } catch (Exception e) {
            return "success: false\nmessage: " + e.getMessage();
        }
    }

    private static Object longs(Object value) {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            ((JSONObject) value).forEach((k, v) -> copy.put(k, longs(v)));
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            ((JSONArray) value).forEach(v -> copy.add(longs(v)));
            return copy;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    private static String show(String entity, String[] ids) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject obj : Store.all(entity)) {
            if (ids == null || Arrays.asList(ids).contains(String.valueOf(obj.getPkValue()))) {
                text.append(JSON.toJSONString(Store.toJson(obj), SerializerFeature.DisableCircularReferenceDetect)).append('\n');
            }
        }
        return text.toString();
    }
}
