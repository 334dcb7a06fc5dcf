package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * All callers share the private "braviria" preferences file, so keys must not clash.
 */
internal object PreferencesFactory : (Scope, ParametersHolder) -> SharedPreferences {
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder): SharedPreferences =
      scope.get<Context>().getSharedPreferences("braviria", Context.MODE_PRIVATE)
}
