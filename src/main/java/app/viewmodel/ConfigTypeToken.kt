package app.viewmodel

import com.google.gson.reflect.TypeToken
import model.ConfigDto
import model.ConfigResult

/**
 * Gson loses generic arguments at runtime; this subclass keeps ConfigResult<ConfigDto> available.
 */
class ConfigTypeToken : TypeToken<ConfigResult<ConfigDto>>()
