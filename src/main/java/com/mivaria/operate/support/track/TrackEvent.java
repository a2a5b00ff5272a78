package com.mivaria.operate.support.track;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with its values. commit sends it to the config's event address (statistics
 * collect_url) the way EventReport does: the common params, the values over them, then the name
 * as "event". Unlike EventReport no TIMELINE is added and nothing is flattened.
 */
public class TrackEvent {

    private final String name;
    private final Map<String, String> values = new LinkedHashMap<>();

    TrackEvent(String name) {
        this.name = name;
    }

    public TrackEvent put(String key, Object value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public void commit() {
        Map<String, String> params = OperateProvider.getInstance().getCommonParams();
        params.putAll(values);
        params.put("event", name);
        Request.get().api(OperateProvider.getInstance().getConfig().statistics.collectUrl).params(params).commit();
    }
}
