package app.viewmodel

import com.google.gson.reflect.TypeToken
import model.ApiResponse
import model.ConfigData

/**
 * Gson loses generic arguments at runtime; this subclass keeps ApiResponse<ConfigData> available.
 */
class ConfigTypeToken : TypeToken<ApiResponse<ConfigData>>()
