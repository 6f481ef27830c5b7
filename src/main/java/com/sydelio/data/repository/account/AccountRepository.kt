/*
 * Serves account data from a local cache and a remote session. observeAccount streams cached rows
 * mapped to Account. getAccount reads the cache first and, on a miss, fetches remotely and saves
 * the result. updateAccount sends changes remotely and copies them into the cache only when that
 * succeeds. The nested Factory builds repositories from injected providers.
 */
package com.sydelio.data.repository.account

import com.sydelio.core.common.value.Money
import com.sydelio.core.model.Account
import com.sydelio.core.model.Address
import com.sydelio.core.model.ApiResult
import com.sydelio.data.database.cache.dao.AccountDao
import com.sydelio.data.network.model.AccountUpdateDTO
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.domain.AccountStore
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.uuid.Uuid

class AccountRepository(
  private val cache: AccountDao,
  private val network: RemoteSession
) : AccountStore {

  /**
   * Emits null while no row exists for the uuid. New values arrive only through cache writes, such
   * as the save in getAccount or the update in updateAccount.
   */
  override fun observeAccount(uuid: Uuid): Flow<Account?> =
    cache.observeAccount(uuid).map { entity ->
      entity?.let(AccountMapper::toAccount)
    }

  override suspend fun getAccount(uuid: Uuid): ApiResult<Account> {
    // Cache-first: return locally stored account if present, otherwise fetch from network.
    val cached = cache.getAccount(uuid)
    // A cached row is returned as is, however old, and the network is not contacted.
    if (cached != null) {
      return ApiResult.OutcomeSuccess(AccountMapper.toAccount(cached))
    }
    // The fetched DTO goes to an entity, which is saved and then converted, so both paths build
    // the Account from an entity.
    return network.fetchAccount(uuid).map { dto ->
      val entity = AccountMapper.toEntity(dto)
      cache.saveAccount(entity)
      AccountMapper.toAccount(entity)
    }
  }

  override suspend fun updateAccount(
    uuid: Uuid,
    id: Uuid,
    firstName: String,
    lastName: String,
    email: String,
    address: Address,
    balance: Money,
    taxNumber: String,
    companyName: String,
    phone: String,
    discount: Int?,
    marketingOptIn: Boolean,
    notificationsEnabled: Boolean
  ): ApiResult<Unit> = withContext(NonCancellable) {
    // Not cancellable: once started, the remote update and the cache update both run.
    network.updateAccount(
      AccountUpdateDTO(
        id,
        address.address1,
        address.address2,
        address.town,
        address.region,
        address.postcode,
        address.country,
        firstName,
        lastName,
        email,
        balance,
        taxNumber,
        companyName,
        phone,
        discount,
        marketingOptIn,
        notificationsEnabled,
        null
      )
    ).also { result ->
      if (result is ApiResult.OutcomeSuccess) {
        // Runs only after the remote update succeeds, so a failed request leaves local data
        // untouched.
        cache.updateAccount(
          id,
          address.address1,
          address.address2,
          address.town,
          address.region,
          address.postcode,
          address.country,
          email,
          firstName,
          lastName,
          balance,
          taxNumber,
          companyName,
          phone,
          discount,
          marketingOptIn,
          notificationsEnabled
        )
      }
    }
  }

  class Factory private constructor(
    private val cache: Provider<AccountDao>,
    private val network: Provider<RemoteSession>
  ) : dev.zacsweers.metro.internal.Factory<AccountRepository> {
    /**
     * Each call resolves both providers and returns a new repository.
     */
    override fun invoke(): AccountRepository = newInstance(cache.invoke(), network.invoke())

    companion object {
      @JvmStatic
      fun create(cache: Provider<AccountDao>, network: Provider<RemoteSession>): Factory =
        Factory(cache, network)

      @JvmStatic
      fun newInstance(cache: AccountDao, network: RemoteSession): AccountRepository =
        AccountRepository(cache, network)
    }
  }
}
