/*
 * Builds the authentication part of an event payload from either a Keycloak user event or an admin
 * event. The realm, client, user and IP values go unchanged into a case class that derives a borer
 * map-based codec, so any of them may be null.
 */
package net.selvara.keycloak.providers.events.mqtt

import io.bullet.borer.derivation.MapBasedCodecs.*
import io.bullet.borer.Codec
import io.bullet.borer.Encoder
import org.keycloak.events.admin.AdminEvent
import org.keycloak.events.Event
import org.keycloak.models.KeycloakSession

final private[mqtt] case class PayloadAuthDetails(
    realmId: String,
    clientId: String,
    userId: String,
    ipAddress: String
) derives Codec

object PayloadAuthDetails extends FromEvent[PayloadAuthDetails] {
  /** Keycloak leaves some of these values null, e.g. the userId of an unknown user's login error */
  given Encoder[String] = (w, s) => if s == null then w.writeNull() else w.writeString(s)

  /**
   * A user event exposes these values directly on the event, so each is copied as returned.
   */
  def fromEvent(event: Event, session: KeycloakSession): PayloadAuthDetails =
    PayloadAuthDetails(
      realmId = event.getRealmId,
      clientId = event.getClientId,
      userId = event.getUserId,
      ipAddress = event.getIpAddress
    )

  def fromEvent(event: AdminEvent, session: KeycloakSession): PayloadAuthDetails = {
    // An admin event keeps these values in a separate auth-details object, which is read once and
    // then unpacked.
    val auth = event.getAuthDetails
    PayloadAuthDetails(
      realmId = auth.getRealmId,
      clientId = auth.getClientId,
      userId = auth.getUserId,
      ipAddress = auth.getIpAddress
    )
  }
}
