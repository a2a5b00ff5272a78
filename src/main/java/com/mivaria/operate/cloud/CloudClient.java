package com.mivaria.operate.cloud;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.PublicSetting;

import org.json.JSONArray;

/**
 * Tells a cloud phone or a cloud game apart from a plain device, by the config's cloud section
 * and the host's settings.
 */
public class CloudClient {

    private final ConfigModel.Cloud cloud;

    public CloudClient(ConfigModel.Cloud cloud) {
        this.cloud = cloud;
    }

    /**
     * The device model, with the host setting "sdk_simulate_cloud_model" appended, contains one of
     * the config's device_eigen substrings.
     */
    public boolean isCloudPhone() {
        JSONArray eigens = cloud.deviceEigen;
        String model = Device.Model + PublicSetting.get("sdk_simulate_cloud_model", "");
        for (int i = 0; eigens != null && i < eigens.length(); i++) {
            if (model.contains(eigens.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The host runs the game in a cloud game container and says so with the setting
     * "sdk_cloud_game" set to "1".
     */
    public boolean isCloudGame() {
        return "1".equals(PublicSetting.get("sdk_cloud_game", ""));
    }
}
