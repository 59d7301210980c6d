/*
 * Sends payment schedule information to the cas payment service in parallel. groupPayScheInfo
 * first splits the items into groups whose members must travel together: items with the same
 * source bill id, the same batch sequence number or any shared pay id are joined, and transitively
 * so, through a union-find. Items left on their own are packed ten to a group. execute turns each
 * group into one JSON message, submits it as a SchePaySubmitTask to a pool cached per tenant, and
 * merges the parsed PayRpcResult lists. getTaskCount reads an app parameter that sizes that pool.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchePayInfo;

/**
 * 排程单付款线程池处理
 */
public class ThreadExecutorService {

    private static final Log logger = LogFactory.getLog(ThreadExecutorService.class);

    /**
     * 按租户缓存的线程池
     */
    private static final Map<String, ExecutorService> EXECUTOR_MAP = new HashMap<>();

    /**
     * Every group is submitted before any result is awaited, so the groups run concurrently, and
     * results are then read in submission order. A task that throws, or whose reply cannot be
     * parsed, is only logged, so its results are missing from the returned list instead of failing
     * the call.
     */
    public List<PayRpcResult> execute(String poolName, List<List<PaySchePayInfo>> groupPayScheInfo) {
        ExecutorService executor = getExecutorService(poolName);
        List<PayRpcResult> rpcResultList = new ArrayList<>();
        List<Future<String>> futureResults = new ArrayList<>(groupPayScheInfo.size());
        for (List<PaySchePayInfo> info : groupPayScheInfo) {
            String infoStr = JSON.toJSONString(info);
            SchePaySubmitTask task = new SchePaySubmitTask(infoStr);
            futureResults.add(executor.submit(task));
        }

        for (Future<String> future : futureResults) {
            try {
                // get blocks until that task finishes and has no timeout.
                String invokeResult = future.get();
                // The reply must be a JSON array of PayRpcResult; the entries from all groups end
                // up in one flat list.
                rpcResultList.addAll(JSON.parseArray(invokeResult, PayRpcResult.class));
            } catch (Exception e) {
                logger.error("排程单付款线程池执行异常", e);
            }
        }
        return rpcResultList;
    }

    /**
     * Pools are keyed by tenant id alone, so the poolName given on a tenant's first call names
     * that tenant's pool and later names are ignored. Holding the map's lock while checking and
     * creating ensures one pool per tenant even under concurrent calls. Pools are never removed
     * from the map.
     */
    private ExecutorService getExecutorService(String poolName) {
        synchronized (ThreadExecutorService.EXECUTOR_MAP) {
            String tenantId = RequestContext.get().getTenantId();
            ExecutorService executorService = ThreadExecutorService.EXECUTOR_MAP.get(tenantId);
            if (executorService == null) {
                // The capped task count is passed as both size arguments of the cached pool.
                executorService = ThreadPools.newCachedExecutorService(poolName + "_" + tenantId, getTaskCount(), getTaskCount());
                ThreadExecutorService.EXECUTOR_MAP.put(tenantId, executorService);
            }
            return executorService;
        }
    }

    /**
     * 获取排程的任务数
     */
    public static int getTaskCount() {
        // Reads PayScheTaskCount from the PSD app's cached custom parameters and caps it at 8; for
        // example, 12 gives 8 and 5 gives 5. It returns 0 when the key is absent, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.PSD.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        if (paramValue.containsKey("PayScheTaskCount")) {
            logger.info("获取排程付款任务数：{},最大是8", paramValue.get("PayScheTaskCount"));
            return Math.min(Integer.parseInt(paramValue.get("PayScheTaskCount")), 8);
        }
        return 0;
    }

    /**
     * PayScheBillCount is returned with no cap and defaults to 100 when the key is absent; a
     * non-numeric value throws NumberFormatException.
     */
    public static int getBillCount() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.PSD.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        if (paramValue.containsKey("PayScheBillCount")) {
            logger.info("获取排程付款单据数：{}", paramValue.get("PayScheBillCount"));
            return Integer.parseInt(paramValue.get("PayScheBillCount"));
        }
        return 100;
    }

    /**
     * A disjoint-set over ids in which parent maps each id to its parent and a root maps to
     * itself; an id joins the structure the first time find sees it.
     */
    static class UnionFind {
        private Map<Long, Long> parent;

        public UnionFind() {
            this.parent = new HashMap<>();
        }

        /**
         * Registers an unseen id as its own root, then recurses to the root and rewrites each
         * visited entry to point straight at it. Later finds on the same chain therefore take one
         * step, and the recursion depth equals the chain length.
         */
        public Long find(Long x) {
            if (!parent.containsKey(x)) {
                parent.put(x, x);
            }
            if (!x.equals(parent.get(x))) {
                parent.put(x, find(parent.get(x)));
            }
            return parent.get(x);
        }

        public void union(Long x, Long y) {
            // Attaches y's root under x's root; both finds run first, so unseen ids get
            // registered. Joining two ids that already share a root changes nothing.
            parent.put(find(y), find(x));
        }

        /**
         * Buckets every known id under its root; each root lands in its own bucket, so every
         * returned set has at least one member.
         */
        public Set<Set<Long>> getGroups() {
            Map<Long, Set<Long>> groups = new HashMap<>();
            for (Long node : parent.keySet()) {
                Long root = find(node);
                groups.computeIfAbsent(root, k -> new HashSet<>())
                        .add(node);
            }
            return groups.values().stream().filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        }
    }

    /**
     * Returns an empty list for empty input. Every scheId must be distinct, because the toMap that
     * indexes the items throws IllegalStateException on a duplicate key.
     */
    public static List<List<PaySchePayInfo>> groupPayScheInfo(List<PaySchePayInfo> infos) {
        if (EmptyUtil.isEmpty(infos)) {
            return Collections.emptyList();
        }

        // 1. 建立ID到对象的映射
        Map<Long, PaySchePayInfo> infoMap = infos.stream()
                .collect(Collectors.toMap(PaySchePayInfo::getScheId, info -> info));

        // 2. 初始化并查集
        UnionFind uf = new UnionFind();

        // 3. 按SourceBillId分组处理（相同非空ID的分为一组）
        Map<Long, List<PaySchePayInfo>> sourceBillGroups = infos.stream()
                .filter(info -> info.getSourceBillId() != null)
                .collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillId));

        // 将相同SourceBillId的归为一组
        sourceBillGroups.forEach((key, group) -> {
            // A single item creates no link, so only groups of two or more are joined.
            if (group.size() > 1) {
                List<Long> scheIds = group.stream()
                        .map(PaySchePayInfo::getScheId)
                        .collect(Collectors.toList());

                // 将同一组内的所有ID合并到同一集合
                Long first = scheIds.get(0);
                // Linking every member to the first is enough to put the whole group in one set;
                // for example, ids 1, 2 and 3 give union(1,2) and union(1,3).
                for (int i = 1; i < scheIds.size(); i++) {
                    uf.union(first, scheIds.get(i));
                }
            }
        });

        // 4. 按BatchSeqNo分组处理（相同非空BatchSeqNo的分为一组）
        Map<String, List<PaySchePayInfo>> batchSeqGroups = infos.stream()
                .filter(info -> EmptyUtil.isNoEmpty(info.getBatchSeqNo()))
                .collect(Collectors.groupingBy(PaySchePayInfo::getBatchSeqNo));

        batchSeqGroups.forEach((key, group) -> {
            // Uses the same linking as for source bill ids; items with an empty batch sequence
            // number were filtered out and are never linked this way.
            if (group.size() > 1) {
                List<Long> scheIds = group.stream()
                        .map(PaySchePayInfo::getScheId)
                        .collect(Collectors.toList());

                Long first = scheIds.get(0);
                for (int i = 1; i < scheIds.size(); i++) {
                    uf.union(first, scheIds.get(i));
                }
            }
        });

        // 5. 按PayIdList交集处理（任意PayId相同的分为一组）
        for (int i = 0; i < infos.size(); i++) {
            // Compares each pair once (i < j), so the cost grows with the square of the item
            // count. Transitivity comes from the union-find: if A shares a pay id with B and B
            // with C, all three form one group even when A and C share none.
            for (int j = i + 1; j < infos.size(); j++) {
                PaySchePayInfo info1 = infos.get(i);
                PaySchePayInfo info2 = infos.get(j);

                // 检查PayIdList是否有交集
                if (hasCommonPayId(info1, info2)) {
                    uf.union(info1.getScheId(), info2.getScheId());
                }
            }
        }

        // 6. 生成最终分组结果
        Map<Long, Set<Long>> groupedScheIds = new HashMap<>();
        // Only ids of input items are grouped, and find registers an id that was never joined as
        // its own singleton root. Group order, and the order inside a group, follow HashMap and
        // HashSet iteration rather than input order.
        for (Long scheId : infoMap.keySet()) {
            Long root = uf.find(scheId);
            groupedScheIds.computeIfAbsent(root, k -> new HashSet<>()).add(scheId);
        }

        // 7. 转换为原始对象列表
        List<List<PaySchePayInfo>> result = groupedScheIds.values().stream()
                .map(group -> group.stream()
                        .map(infoMap::get)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());

        // 8. 单项组按每10个重新分组
        List<List<PaySchePayInfo>> singleItemGroups = result.stream()
                .filter(list -> list.size() == 1)  // 只处理单个元素的列表
                .map(list -> list.get(0))         // 提取单个元素
                .collect(Collectors.collectingAndThen(
                        Collectors.toList(),
                        list -> IntStream.range(0, (list.size() + 9) / 10)
                                .mapToObj(page -> list.subList(
                                        page * 10,
                                        Math.min((page + 1) * 10, list.size())))
                                .collect(Collectors.toList())
                ));

        // 9. 合并普通分组和单项分组
        List<List<PaySchePayInfo>> finalResult = new ArrayList<>(result);
        // removeAll drops every one-item list, leaving groups of two or more, and the rebuilt
        // ten-item pages are appended after them. For example, one linked pair plus 23 loose items
        // yields the pair, then pages of 10, 10 and 3.
        finalResult.removeAll(result.stream()
                .filter(list -> list.size() == 1)
                .collect(Collectors.toList()));  // 移除原来的单项组
        finalResult.addAll(singleItemGroups);    // 添加重新分组后的单项组

        return finalResult;
    }

    /**
     * 检查两个对象是否有交集的PayId列表
     */
    private static boolean hasCommonPayId(PaySchePayInfo info1, PaySchePayInfo info2) {
        // Each contains call scans the second list linearly, so the test costs up to the product
        // of the two list sizes; it stops at the first shared id.
        List<Long> payIds1 = info1.getPayIdList();
        List<Long> payIds2 = info2.getPayIdList();

        return payIds1.stream().anyMatch(payIds2::contains);
    }
}
