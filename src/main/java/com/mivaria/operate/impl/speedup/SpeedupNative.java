/*
 * Installs the timing hook once and forwards later speed changes. initSpeedEngine rejects missing
 * or x86 ABIs via getPreferredABI. It then chooses a target from the configured soName and
 * hookType, or detects the game engine from classes and library files, and calls DLLJni.initLib
 * before DLLJni.startHook. The static isHook and isWebSpeed keep the outcome. speedChange reads
 * isWebSpeed to send rates either to WebEnginePreHook or to DLLJni plus the Laya and Cocos JS
 * bridges, so initialisation must come first for the routing to apply.
 */
package com.mivaria.operate.impl.speedup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.dll.CocosJs.CocosSpeedUp;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.dll.LayaAir.LayaSpeedUp;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.dll.WebEnginePreHook;
import com.mivaria.operate.impl.support.DLLMetaData;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 加速引擎 native 层调度入口：负责 so / hook 的分发与调速转发。
 */
public class SpeedupNative {


    /**
     * Each branch of initSpeedEngine overwrites this, except the custom-symbol branch, which only
     * ever sets it to true, so an earlier true survives there.
     */
    private static boolean isHook = false;
    /**
     * Set to true by the web fallback and by the second initSpeedEngine overload. Nothing in this
     * class sets it back to false.
     */
    private static boolean isWebSpeed = false;


    /**
     * Returns the name of the first .so, in listing order, that DLLJni.getCocosLib accepts.
     * Returns "" when none matches or the directory cannot be listed.
     */
    private static String checkIsCocosSo(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // 遍历所有 so 库
        File libDir = new File(info.nativeLibraryDir);
        File[] files = libDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String libName = file.getName();
                if (libName.endsWith(".so")) {
                    if (DLLJni.getCocosLib(file.getAbsolutePath())) {
                        return file.getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * 检查应用中是否包含指定名称的 .so 库。
     *
     * <p>通过扫描 {@code ApplicationInfo.nativeLibraryDir} 中的文件实现。
     *
     * @param context 上下文，用于获取 nativeLibraryDir
     * @param libName 库文件名 (如 "libil2cpp.so")
     * @return true 如果 .so 库存在
     */
    public static boolean checkLibraryExists(Context context, String libName) {
        // Matches the exact file name only. Any exception is logged and reported as absent.
        try {
            // ApplicationInfo.nativeLibraryDir 是安装时解压 .so 的目录
            String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
            File dir = new File(nativeLibDir);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().equals(libName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AlLog.e(e, "checkLibraryExists: %s", e.getMessage());
        }
        return false;
    }

    /**
     * 获取应用期望使用的首选 ABI。
     *
     * <p>通过反射读取隐藏字段 {@code ApplicationInfo.primaryCpuAbi} 获取应用程序的首选 ABI（主 ABI）。
     * 读取失败时回退到 {@link Build#SUPPORTED_ABIS} 的第一个元素（设备支持的最佳 ABI）。
     *
     * @param context 上下文，用于获取 {@code PackageManager}
     * @return ABI 字符串（如 "arm64-v8a", "armeabi-v7a", "x86", "x86_64"），
     *         当 {@code primaryCpuAbi} 读取失败且设备支持的 ABI 列表为空时返回 {@code null}
     */
    public static String getPreferredABI(Context context) {
        try {
            // 优先使用 primaryCpuAbi，它代表应用期望使用的首选 ABI
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // getField sees public fields only. When the field cannot be found or read, the
            // exception is logged and the Build.SUPPORTED_ABIS fallback below is used.
            Field field = ApplicationInfo.class.getField("primaryCpuAbi");
            String abi = (String) field.get(appInfo);
            if (abi != null) return abi;
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e(e, "getPreferredABI: %s", e.getMessage());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            AlLog.e(e, "getPreferredABI: %s", e.getMessage());
        }
        // 回退：使用设备支持的最佳 ABI
        String[] supportedABIs = Build.SUPPORTED_ABIS;
        if (supportedABIs.length > 0) {
            return supportedABIs[0];
        }
        return null;
    }

    /**
     * 初始化加速引擎：按配置的 so 名与 hookType，或按探测到的引擎类型安装 hook。
     *
     * @param context    调用上下文
     * @param hookType   hook类型
     * @param v8aaddress arm64-v8a 下 il2cpp 的 hook 偏移地址
     * @param v7aaddress armeabi-v7a 下 il2cpp 的 hook 偏移地址
     * @return true初始化成功, false初始化失败
     */
    public static boolean initSpeedEngine(Context context, int hookType, long v8aaddress, long v7aaddress) {
        // This is set before the ABI check, so it stays set even when the method returns false.
        WebEngineConf.getInstance().setIsWebSpeedUp(true);

        // 获取首选使用的 ABI
        String abi = getPreferredABI(context);
        // contains("x86") rejects both "x86" and "x86_64".
        if (abi == null || abi.contains("x86")) {
            AlLog.v("[GT] 当前机型Abi为空或x86，不支持加速");
            return false;
        }
        AlLog.v("[GT] 当前机型Abi为：" + abi);
        // 先获取配置的 so 名，若有且 hookType 为 4/5 则对该 so 加速，否则按引擎检测
        String soName = Speedup.getCurrentConfig().soName;
        // A config without so_name parses soName as "", which still passes this null test and
        // enters the hookType 4 or 5 path.
        if ((soName != null) && hookType == 4) {
            // libil2cpp.so 或 libmono.so 使用 hookType 7
            DLLJni.initLib();
            // Unity's il2cpp and mono libraries are hooked with native type 7 instead of 4.
            if ("libil2cpp.so".equals(soName) || "libmono.so".equals(soName)) {
                AlLog.v("[GT]进入unity_clock_gettime 7加速,当前加速so库为：%s", soName);
                isHook = DLLJni.startHook(soName, 7, 0);
            } else {
                AlLog.v("[GT]进入clock_gettime4加速,当前加速so库为：%s", soName);
                isHook = DLLJni.startHook(soName, 4, 0);
            }
        } else if ((soName != null) && hookType == 5) {
            DLLJni.initLib();
            AlLog.v("[GT]进入gettimeofday5加速,当前加速so库为：%s", soName);
            isHook = DLLJni.startHook(soName, 5, 0);
        } else {
            // Cocos JS 引擎已自行加速时直接返回
            if (isHasClass("com.mivaria.operate.dll.CocosJs.CocosSpeedUp")) {
                // When the Cocos JS helper reports it is already active, the method returns true
                // without initLib and without changing isHook.
                if (CocosSpeedUp.isCocosSpeedUp()) {
                    return true;
                }
            }

            // 从 meta-data 读取 android.app.lib_name
            String libName = DLLMetaData.getString(context, "android.app.lib_name");

            /*hookType 6特性--自定义hook---begin*/
            String customFunction = Speedup.getCurrentConfig().customFunction;
            // Type 6 hooks one target per symbol, written as "<so>|<symbol>". For example, libName
            // "game" with custom_function "f1, f2" gives "libgame.so|f1" and "libgame.so|f2".
            // isHook turns true if any symbol hooks, and an empty list returns isHook unchanged.
            if (hookType == 6) {
                AlLog.v("[GT] Enter hooktype :6  function is:" + customFunction);
                DLLJni.initLib();
                String cocosSoName;
                if (libName == null) {
                    // The scan result is used as is here, so an empty name produces targets such
                    // as "|f1".
                    String cuslibName = checkIsCocosSo(context);
                    cocosSoName = cuslibName;
                    AlLog.v("[GT] Custom Cocos Speed Up:" + cuslibName);
                } else {
                    cocosSoName = "lib" + libName + ".so";
                    AlLog.v("[GT] Cocos Speed Up：" + cocosSoName);
                }

                // 解析 custom_function 字段（逗号分割的函数符号列表）
                List<String> functionSymbols = parseFunctionSymbols(customFunction);
                AlLog.v("[GT] Function list size: " + functionSymbols.size());

                // 循环Hook所有解析出的函数
                for (String functionSymbol : functionSymbols) {
                    AlLog.v("[GT]Cocos Hooking function: " + functionSymbol);
                    // 格式：so名|函数符号
                    String currentSoName = cocosSoName + "|" + functionSymbol;

                    boolean isSuccess = DLLJni.startHook(currentSoName,hookType,0);
                    AlLog.v("[GT]Hook result for " + functionSymbol + ": " + isSuccess);

                    if (isSuccess) {
                        isHook = true;
                    }
                }

                return isHook;
            }
            /*hookType 6特性--自定义hook---end*/

            // 探测底层是 cocos 引擎/unity 引擎/laya 引擎/webview 引擎
            if (isHasClass("org.cocos2dx.lib.Cocos2dxActivity")) {
                //  是否是cocos引擎
                DLLJni.initLib();
                // 是cocos引擎，就走cocos加速流程
                if (libName == null) {
                    // 未配置 lib_name 时扫描 so 目录查找 cocos 库
                    String cuslibName = checkIsCocosSo(context);
                    AlLog.v("[GT] Custom Cocos Speed Up:" + cuslibName);
                    // An empty scan result gives false without calling startHook.
                    isHook = !TextUtils.isEmpty(cuslibName) && DLLJni.startHook(cuslibName, hookType, 0);
                } else {
                    AlLog.v("[GT] Cocos Speed Up：" + libName);
                    String cocosSoFile = "lib" + libName + ".so";
                    isHook = DLLJni.startHook(cocosSoFile, hookType, 0);
                }
            } else if (checkLibraryExists(context, "libil2cpp.so")) {
                // 检测 il2cpp（Unity IL2CPP 后端）
                DLLJni.initLib();
                AlLog.v("[GT] Unity il2cpp Speed Up");
                // The configured offset is chosen by ABI. Any other non-x86 ABI ends with false.
                if ("arm64-v8a".equals(abi)) {
                    isHook = DLLJni.startHook("libil2cpp.so", hookType, v8aaddress);
                } else if ("armeabi-v7a".equals(abi)) {
                    isHook = DLLJni.startHook("libil2cpp.so", hookType, v7aaddress);
                } else {
                    isHook = false;
                }
            } else if (checkLibraryExists(context, "libmono.so")) {
                // 检测 Unity mono
                DLLJni.initLib();
                AlLog.v("[GT] Unity mono Speed Up");
                isHook = DLLJni.startHook("libmono.so",hookType,0);
            } else if (checkLibraryExists(context, "libmonobdwgc-2.0.so")) {
                // 新版本的unity-mono（libmonobdwgc-2.0.so）
                DLLJni.initLib();
                AlLog.v("[GT] New Unity mono Speed Up");
                isHook = DLLJni.startHook("libmonobdwgc-2.0.so",hookType,0);
            } else if (checkLibraryExists(context, "liblayaair.so")) {
                // 接入对接laya引擎
                DLLJni.initLib();
                AlLog.v("[GT] Laya Speed Up");
                // No native hook is installed for Laya. Its speed is applied later in speedChange
                // through LayaSpeedUp.
                isHook = true;
            } else {
                // webview引擎使用该方式加速
                DLLJni.initLib();
                AlLog.v("[GT] WebClient Speed Up");
                // The WebView fallback makes every later speedChange go only to WebEnginePreHook.
                isWebSpeed = true;
                isHook = true;
            }
        }
        return isHook;
    }

    public static boolean isHasClass(String className) {
        // Class.forName also initialises the class when found. The callers use this check before
        // touching optional engine classes.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 解析逗号分割的函数符号字符串
     *
     * <p>将逗号分割的函数符号字符串解析为List，并去除每个元素首尾的空白字符。
     * 支持以下场景：
     * <ul>
     *   <li>去除每个函数名前后的空格、Tab等空白字符</li>
     *   <li>支持多种空白字符的混合（空格、Tab等）</li>
     *   <li>自动过滤空白元素</li>
     * </ul>
     *
     * @param customFunction 逗号分割的函数符号字符串
     * @return 函数符号列表，已去除首尾空白字符
     */
    public static List<String> parseFunctionSymbols(String customFunction) {
        List<String> symbols = new ArrayList<>();

        // Example: " f1 ,\tf2,, " gives [f1, f2], and null or blank input gives an empty list.
        if (customFunction == null || customFunction.trim().isEmpty()) {
            return symbols;
        }

        // 分割逗号并处理每个元素
        String[] parts = customFunction.split(",");

        for (String part : parts) {
            // 去除首尾空白字符（支持空格、Tab等）
            String trimmed = part.trim();

            // 只添加非空元素
            if (!trimmed.isEmpty()) {
                symbols.add(trimmed);
            }
        }

        return symbols;
    }

    /**
     * 修改加速倍率
     *
     * @param newSpeedRate 加速倍率
     */
    public static void speedChange(double newSpeedRate) {
        AlLog.v("[GT] changeSpeed: value = " + newSpeedRate);
        // In web mode the rate never reaches DLLJni.
        if (isWebSpeed) {
            WebEnginePreHook.changewebspeed(newSpeedRate);
            return;
        }
        // The native rate is always set first. For Laya, the method then returns after the Laya
        // call; otherwise, the Cocos JS bridge is also updated when present.
        DLLJni.changeSpeed(newSpeedRate);
        // 接入对接laya引擎
        if (isHasClass("com.mivaria.operate.dll.LayaAir.LayaSpeedUp")) {
            // Both the helper and the Laya runtime class must be loadable before Laya is called.
            if (isHasClass("layaair.game.browser.ConchJNI")) {
                LayaSpeedUp.layaChangeSpeed(newSpeedRate);
                return;
            }
        }
        // 接入cocos JS 引擎，实时调速
        if (isHasClass("com.mivaria.operate.dll.CocosJs.CocosSpeedUp")) {
            // Either of the two bridge class names is accepted.
            if (isHasClass("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge") || isHasClass("com.cocos.lib.CocosJavascriptJavaBridge")) {
                CocosSpeedUp.changeSpeed(newSpeedRate);
            }
        }
    }

    /**
     * After the same ABI check, this overload only switches to web mode. Unlike the other
     * overload, it does not touch WebEngineConf.
     */
    public static boolean initSpeedEngine(Context context,String fileName,String changeWord,String replaceWord) {
        // 获取首选使用的 ABI
        String abi = getPreferredABI(context);
        if (abi == null || abi.contains("x86")) {
            AlLog.v("[GT] 当前机型Abi为空或x86，不支持加速");
            return false;
        }
        AlLog.v("[GT] WebClient2 Speed Up");
        isWebSpeed = true;
        isHook = true;
        return true;
    }
}
