// Stand-in for the launcher's licence (purchase verification) server, which cannot be had here:
// it refuses every purchase, so pro stays locked. Named in the README.
package dralalio.launcher.purchase

import android.content.SharedPreferences
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.PVException

object JwtService {
    /** The server's token for [entitlement]; the server refuses, so there is none. */
    fun fetchJwt(config: AppEnvironment, settings: SharedPreferences, entitlement: PurchaseEntitlement,
                 jwt: String?, clientData: ClientIdentity.Data): String? = null

    /** The server's view of a subscription; the server refuses. */
    fun fetchPurchaseInfo(config: AppEnvironment, settings: SharedPreferences, entitlement: PurchaseEntitlement): PurchaseInfoResponse =
        throw PVException(3, entitlement, HttpException(401))
}
