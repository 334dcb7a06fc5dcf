/*
 * Creates each SDK module listed in MRGSModules whose class is found on the classpath and
 * initialises it once. It then forwards lifecycle, config, user, notification and
 * integration-check events to the modules that implement the matching listener interface.
 * initModules must run first: until it fills mrgsModules, every dispatch loop does nothing and
 * doesModuleExists returns false. During init it also keeps the modules that implement
 * AppsFlyerProvider and MobTrackingBridge, so callers can reach them directly. Failures are logged
 * and reported to MRGSIntegrationCheck rather than thrown, so one failing module does not stop the
 * others.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSModulesManager implements OnIntegrationInterceptor {

    /**
     * Set only for a module whose init returned true. If several modules implement the interface,
     * the last one in MRGSModules order is the one kept.
     */
    @Nullable
    private AppsFlyerProvider appsFlyerProvider;
    @Nullable
    private MobTrackingBridge mobTrackingBridge;
    /**
     * Holds every module that createModules could instantiate, including those whose init returned
     * false or threw. All of them still receive the callbacks dispatched below.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();

    public void initModules(@NonNull MRGService mrgsService, @NonNull MRGServiceParams mrgParams,
                     @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                     @NonNull Map<String, JSONObject> configs) {
        // Emptiness is the only once-guard. A second call after modules were created returns at
        // once, but if no module class could be instantiated the list stays empty and a later call
        // tries again.
        if (!mrgsModules.isEmpty()) {
            return;
        }

        mrgsModules = createModules();
        for (MRGSModule module : mrgsModules) {
            try {
                boolean initialized = module.init(mrgsService, mrgParams, moduleParams, configs);
                if (initialized) {
                    MRGSLog.d(String.format("Module %s (%s) was initialised", module.getName(), module.getVersionString()));
                } else {
                    MRGSLog.d("Couldn't initialise module " + module.getName() + "!!!");
                    MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                    // Skipping the rest of the loop body keeps a module that refused to initialise
                    // from being registered as AppsFlyerProvider or MobTrackingBridge.
                    continue;
                }

                if (module instanceof AppsFlyerProvider) {
                    appsFlyerProvider = (AppsFlyerProvider) module;
                    MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
                }
                if (module instanceof MobTrackingBridge) {
                    mobTrackingBridge = (MobTrackingBridge) module;
                    MRGSLog.d("MobTrackingBridge was found");
                }
            } catch (Throwable e) {
                MRGSLog.error("Couldn't initialise module " + module.getName()
                        + " : " + e.getMessage(), e);
                // The exception is recorded against the module name and the loop continues with
                // the next module.
                MRGSIntegrationCheck.getInstance().addProblems(module.getName(), e.getMessage());
            }
        }
    }

    @NonNull
    private List<MRGSModule> createModules() {
        // Capacity is the number of MRGSModules constants, which is the most modules that can be
        // created. The list follows the constants' declaration order, and that order sets both
        // init and dispatch order.
        ArrayList<MRGSModule> modules = new ArrayList<>(MRGSModules.values().length);

        for (MRGSModules module : MRGSModules.values()) {
            String className = module.fullName();
            // Classes missing from the build are skipped without logging. A failed construction
            // leaves getOriginalInstance null, and the next check drops it.
            if (MRGSReflection.isClassExists(className)) {
                MRGSReflection.Instance instance = MRGSReflection.createDeclaredInstance(className);
                if (instance.getOriginalInstance() != null) {
                    modules.add((MRGSModule) instance.getOriginalInstance());
                }
            }
        }

        return modules;
    }

    @Nullable
    public MobTrackingBridge getMobTrackingBridge() {
        return mobTrackingBridge;
    }

    public void onAppStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStart(activity);
            }
        }
    }

    public void onStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStart(activity);
            }
        }
    }

    public void onStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStop(activity);
            }
        }
    }

    public void onAppStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStop(activity);
            }
        }
    }

    public void onConfigUpdated(@NonNull MRGSConfig config) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
            }
        }
    }

    /**
     * The AppsFlyer provider is updated before the UserChangeListener modules. A provider that
     * also implements UserChangeListener gets both calls.
     */
    public void onSetCustomerUserId(@NonNull String userId) {
        if (appsFlyerProvider != null) {
            appsFlyerProvider.setCustomerUserId(userId);
        }
        for (MRGSModule module : mrgsModules) {
            if (module instanceof UserChangeListener) {
                ((UserChangeListener) module).onUserChanged(userId);
            }
        }
    }

    @Nullable
    public String getAppsFlyerId(Context context) {
        // Falls back to AppsFlyerUtils when no initialised module implements AppsFlyerProvider,
        // for example before initModules runs or when that module's init failed.
        return (appsFlyerProvider != null)
                ? appsFlyerProvider.getAppsFlyerId()
                : AppsFlyerUtils.getAppsFlyerId(context);
    }

    /**
     * Forwarding both integration callbacks lets the manager act as a single
     * OnIntegrationInterceptor for all modules.
     */
    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onInterceptRequest(request);
            }
        }
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onIntegrationResult(result);
            }
        }
    }

    public void onNotificationClick(MRGSMap data) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof NotificationListener) {
                ((NotificationListener) module).onNotificationClicked(data);
            }
        }
    }

    @Nullable
    public AppsFlyerProvider getAppsFlyerProvider() {
        return appsFlyerProvider;
    }

    /**
     * Matches getName exactly and case-sensitively. Modules whose init failed still count as
     * existing.
     */
    public boolean doesModuleExists(@NonNull String moduleName) {
        if (mrgsModules.isEmpty()) {
            return false;
        }

        for (MRGSModule module : mrgsModules) {
            if (module.getName().equals(moduleName)) {
                return true;
            }
        }
        return false;
    }
}
