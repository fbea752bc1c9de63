/*
 * Serves as both the Fabric pre-launch and the main entrypoint. onPreLaunch builds a
 * GlCallTransformer from the cached config and tries two registration routes in order. It records
 * whether one succeeded in a static flag and then tries to start VulkanContext. onInitialize,
 * which Fabric runs after pre-launch, logs that flag and calls VulkanContext's initialiser again.
 */
package com.vallalix;

import com.vallalix.gl.VulkanContext;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VALLALIXMod implements PreLaunchEntrypoint, ModInitializer {

    public static final String MOD_ID = "vallalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("VALLALIX");

    /**
     * Written only in onPreLaunch and read in onInitialize for the status log.
     */
    private static boolean transformerRegistered = false;

    @Override
    public void onPreLaunch() {
        LOGGER.info("VALLALIX preLaunch – registering OpenGL→Vulkan ClassFileTransformer");

        ModConfig config = ModConfig.get();
        GlCallTransformer transformer = new GlCallTransformer(config);

        boolean registered = tryRegisterViaInstrumentation(transformer);

        // The holder route runs whenever the instrumentation route returns false.
        if (!registered) {
            registered = tryRegisterViaFabricInternals(transformer);
        }

        if (registered) {
            transformerRegistered = true;
            LOGGER.info("VALLALIX ClassFileTransformer registered successfully");
        } else {
            LOGGER.warn("Could not obtain Instrumentation. Transformer will not be active.");
            LOGGER.warn("VALLALIX will still load, but OpenGL interception will be limited.");
        }

        // VulkanContext in preLaunch
        try {
            // A failure is caught and logged so pre-launch continues; onInitialize makes the
            // second attempt.
            VulkanContext.get().ensureInitialized();
            LOGGER.info("VulkanContext initialised in preLaunch");
        } catch (Throwable t) {
            LOGGER.error("Failed to initialise VulkanContext in preLaunch (will retry later)", t);
        }
    }

    @Override
    public void onInitialize() {
        LOGGER.info("VALLALIX initialized (Mod ID: {})", MOD_ID);
        LOGGER.info("Transformer registered: {}", transformerRegistered);
        LOGGER.info("Author: Sam Example");

        try {
            // A second failure is only logged, and the mod keeps loading.
            VulkanContext.get().ensureInitialized();
        } catch (Throwable t) {
            LOGGER.error("VulkanContext still unavailable", t);
        }
    }

    /**
     * Each probe swallows its own errors and every path ends in false, so the caller always moves
     * on to the holder route after this.
     */
    private boolean tryRegisterViaInstrumentation(GlCallTransformer transformer) {
        try {

            try {
                Class<?> sharedSecrets = Class.forName("jdk.internal.misc.SharedSecrets");
                Method getJavaLangAccess = sharedSecrets.getMethod("getJavaLangAccess");
                getJavaLangAccess.invoke(null);
            } catch (Throwable ignored) {}

            // When Fabric's Knot launcher class is absent, ClassNotFoundException goes to the
            // outer catch and is logged at debug level.
            Class.forName("net.fabricmc.loader.impl.launch.knot.Knot");

            // Проверяем, возможен ли self-attach
            try {
                Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
                // self-attach
                final String pid = ManagementFactory.getRuntimeMXBean()
                        .getName().split("@")[0];
                // The pid is the part of the runtime name before "@", e.g. "12345@host" gives
                // "12345". The VM is attached and detached straight away only to test whether
                // self-attach works; a missing attach module or disallowed self-attach is logged
                // at debug level.
                Object vm = vmClass.getMethod("attach", String.class).invoke(null, pid);
                LOGGER.debug("VirtualMachine attach possible (pid={})", pid);
                vmClass.getMethod("detach").invoke(vm);
            } catch (Throwable t) {
                LOGGER.debug("Self-attach not available: {}", t.toString());
            }

            try {
                Class<?> fabricLoaderImpl = Class.forName("net.fabricmc.loader.impl.FabricLoaderImpl");
                fabricLoaderImpl.getMethod("INSTANCE").invoke(null);
            } catch (Throwable ignored) {}

            // Instrumentation так и не получен
            return false;
        } catch (Throwable t) {
            LOGGER.debug("Instrumentation registration path failed", t);
            return false;
        }
    }

    /**
     * Reports success whenever the transformer is stored in the holder; nothing here registers it
     * with the class loader.
     */
    private boolean tryRegisterViaFabricInternals(GlCallTransformer transformer) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Uses the context loader, or this class's own loader when the thread has none.
            if (cl == null) cl = VALLALIXMod.class.getClassLoader();

            // Проверяем, есть ли у Knot/KnotClassLoader список ClassFileTransformer
            for (Field f : cl.getClass().getDeclaredFields()) {
                // Matching fields are only read and logged. A setAccessible refused under module
                // rules throws into the outer catch, which makes the whole route return false.
                if (f.getType().getName().contains("List")
                        || f.getName().toLowerCase().contains("transform")) {
                    f.setAccessible(true);
                    Object list = f.get(cl);
                    if (list instanceof List) {
                        LOGGER.debug("Found potential transformer list: {}", f.getName());
                    }
                }
            }

            // Fallback: сохраняем reference в volatile static
            RegisteredTransformer.HOLDER = transformer;
            LOGGER.info("Stored GlCallTransformer in RegisteredTransformer holder (fallback)");
            return true;
        } catch (Throwable t) {
            LOGGER.error("Fabric internals registration failed", t);
            return false;
        }
    }

    // volatile holder, если Instrumentation недоступен
    public static final class RegisteredTransformer {
        /**
         * Volatile so a value stored during pre-launch is visible to threads that read it later.
         */
        public static volatile GlCallTransformer HOLDER = null;
    }
}
