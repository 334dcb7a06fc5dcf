/*
 * The lifecycle module for authentication. During init it resolves the MyGames parameters and, if
 * they exist, builds a MyGamesImpl and installs it into the MyGamesWrapper singleton. App start
 * and remote-config updates are then forwarded to that wrapper, and integration checks carry the
 * client id. myGamesAuthParams stays null when MyGames is not configured, and both integration
 * callbacks depend on that.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener, OnIntegrationInterceptor {

	private static final String VERSION = "6.25.0";
	private static final int BUILD = 11419;

	@Nullable
	private MRGSMyGamesAuthParams myGamesAuthParams;

	@Override
	public String getName() {
		return MRGSModules.AUTHENTICATION.moduleName;
	}

	public String getVersion() {
		return VERSION;
	}

	public String getBuild() {
		return String.valueOf(BUILD);
	}

	@Override
	public String getVersionString() {
		// The result is the version and build joined by a colon, for example "6.25.0:11419".
		return getVersion() + ':' + getBuild();
	}

	@Override
	public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> jsons) {
		MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
		initMyGames(params, AuthUtils.findMyGamesParams(moduleParams, jsons));
		return true;
	}

	private void initMyGames(@NonNull MRGServiceParams params, @Nullable MRGSMyGamesAuthParams authParams) {
		MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesAuthParams);

		// Without config, the field stays null and the wrapper keeps whatever base it already had.
		if (authParams == null) {
			return;
		}

		myGamesAuthParams = authParams;
		MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(authParams);

		final String voidStr = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

		final MyGamesWrapper wrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
		final MyGamesImpl impl = new MyGamesImpl(params.getAppId(), voidStr, authParams);
		// The wrapper's hide-brand flag is copied into the new impl before setBase, so the impl
		// starts with the flag the wrapper already held.
		impl.setHideBrandOccurrences(wrapper.shouldHideBrandOccurrences());
		wrapper.setBase(impl);
	}

	@Override
	public void onAppStart(@NonNull Activity activity) {
		super.onAppStart(activity);
		((MyGamesWrapper) MRGSMyGames.getInstance()).onAppStart();
	}

	@Override
	public void onConfigUpdated(@NonNull MRGSConfig config) {
		((MyGamesWrapper) MRGSMyGames.getInstance()).setLocalisationEnabled(config.shouldUseLocaleForMyGames());
	}

	@Override
	public void onInterceptRequest(@NonNull CheckIntegrationRequest builder) {
		if (myGamesAuthParams != null) {
			// The client id is added only when MyGames was configured.
			builder.addPostParam("mygames_client_id", myGamesAuthParams.getClientId());
		}
	}

	@Override
	public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
		if (myGamesAuthParams != null) {
			// The integration response is passed to the diagnostics only when MyGames was
			// configured.
			MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).onIntegrationResult(result.getOriginalResponse());
		}
	}
}
