/*
 * Maps each known view model class to a new instance with a fresh repository. Nothing is cached,
 * so every create call builds new objects.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.AccountRepositories
import app.repository.MainRepositories

/** Builds the screens' view models with their repositories. */
class ViewModelFactory : ViewModelProvider.Factory {
    /**
     * Classes are matched exactly, so a subclass of a listed model throws. The cast to T holds
     * because each branch builds the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        SplashViewModel::class.java -> SplashViewModel(MainRepositories())
        SignInViewModel::class.java -> SignInViewModel(AccountRepositories())
        MainActivityViewModel::class.java -> MainActivityViewModel(AccountRepositories())
        else -> throw IllegalArgumentException("Unknown view model: ${modelClass.name}")
    } as T
}
