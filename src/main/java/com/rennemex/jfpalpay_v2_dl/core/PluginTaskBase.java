package com.rennemex.jfpalpay_v2_dl.core;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.util.ObjectCache;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dalvik.system.DexClassLoader;

/**
 * Loads plug-ins and their settings from the resource package unpacked into the private "opp"
 * folder.
 */
public class PluginTaskBase {
    /** The package's settings: a JSON object of "FLAG:..." keys. */
    public static final String CONFIG_FILE = "config.bin";

    /**
     * Loads className from fileName in "opp" and builds it with the constructor that ctor names
     * (Object[]{Class[] types, Object[] args}), or the no-argument one when ctor is null. With
     * reuse, one instance per class is kept.
     */
    protected <T> T loadJar(Context context, String fileName, String className, Class<T> type,
                            boolean reuse, Object[] ctor) throws Exception {
        if (reuse && ObjectCache.getInstance().get(className) != null) {
            return type.cast(ObjectCache.getInstance().get(className));
        }
        File opp = context.getDir("opp", Context.MODE_PRIVATE);
        DexClassLoader loader = new DexClassLoader(new File(opp, fileName).getAbsolutePath(),
                context.getCodeCacheDir().getAbsolutePath(), opp.getAbsolutePath(),
                PluginTaskBase.class.getClassLoader());
        Class<?> cls = loader.loadClass(className);
        Object instance = ctor == null ? cls.getConstructor().newInstance()
                : cls.getConstructor((Class<?>[]) ctor[0]).newInstance((Object[]) ctor[1]);
        if (reuse) {
            ObjectCache.getInstance().put(className, instance);
        }
        return type.cast(instance);
    }

    /**
     * The value of key in the package's settings, or "" when it or the settings are missing.
     */
    protected String loadConfigs(Context context, String key) {
        try {
            File config = new File(context.getDir("opp", Context.MODE_PRIVATE), CONFIG_FILE);
            String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
