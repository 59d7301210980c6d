/*
 * Maps calculation properties to bill properties, together with editable and unique flags and a
 * data setting. load parses the whole classpath resource, a JSON array, into these beans with
 * fastjson, and each call reads the file again and returns a new list, so callers may change what
 * they get.
 */
package kd.tmc.psd.business.service.paysche.data.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

/**
 * 算法模型计算属性与付款排程单属性的映射配置，取自资源 payscheconfig.json
 */
public class PayScheConfigData {

    /**
     * Resolved from the classpath root through the class loader.
     */
    private static final String RESOURCE = "payscheconfig.json";

    private String scheCalcProp;

    private String scheBillProp;

    private boolean editable;

    private boolean unique;

    private String payScheDataSetting;

    /**
     * 加载映射配置，每次返回新的列表
     */
    public static List<PayScheConfigData> load() {
        // The \A delimiter makes the first token the whole stream, so one next() call returns the
        // entire file.
        try (InputStream in = PayScheConfigData.class.getClassLoader().getResourceAsStream(RESOURCE);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return JSON.parseArray(scanner.next(), PayScheConfigData.class);
        } catch (IOException e) {
            // Only an IOException, which can come from closing the stream, is turned into a
            // KDBizException that names the resource.
            throw new KDBizException(RESOURCE + ": " + e.getMessage());
        }
    }

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public void setScheCalcProp(String scheCalcProp) {
        this.scheCalcProp = scheCalcProp;
    }

    public String getScheBillProp() {
        return scheBillProp;
    }

    public void setScheBillProp(String scheBillProp) {
        this.scheBillProp = scheBillProp;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getPayScheDataSetting() {
        return payScheDataSetting;
    }

    public void setPayScheDataSetting(String payScheDataSetting) {
        this.payScheDataSetting = payScheDataSetting;
    }
}
