/*
 * Names an event type and carries its rate limit; writeTo adds the name under "eventName".
 */
package analytics

import app.events.limit.RateLimit
import org.json.JSONObject

abstract class EventDefinition<P : PropertyBag>(
    val name: String,
    val rateLimit: RateLimit = RateLimit.default
) {

    internal fun writeTo(jsonObject: JSONObject) {
        jsonObject.put("eventName", this.name)
    }

}
