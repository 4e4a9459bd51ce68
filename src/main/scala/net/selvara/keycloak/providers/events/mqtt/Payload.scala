package net.selvara.keycloak.providers.events.mqtt

import io.bullet.borer.derivation.MapBasedCodecs.*
import io.bullet.borer.Codec
import io.bullet.borer.NullOptions.given
import org.keycloak.events.admin.AdminEvent
import org.keycloak.events.Event
import org.keycloak.models.KeycloakSession

/** Payload representation
  *
  * @param admin
  *   If the event was an admin event (`true`) or a user event (`false`)
  * @param time
  *   Event time in milliseconds since epoch
  * @param realm
  *   Name of the realm
  * @param realmId
  *   Unique ID of the realm
  * @param authDetails
  *   Authentication details. See [[PayloadAuthDetails]]
  * @param resourceType
  *   Type of the resource (Only if admin event, otherwise [[None]])
  * @param operationType
  *   Type of the operation (Type of [[org.keycloak.events.EventType]] if user
  *   event, type of [[org.keycloak.events.admin.OperationType]] if admin event)
  * @param resourcePath
  *   Resource path (Only if admin event, otherwise [[None]])
  * @param representation
  *   Representation of the resource (Only if admin event, otherwise [[None]])
  * @param error
  *   Error (Only if error occurred, otherwise [[None]])
  */
final case class Payload(
    admin: Boolean,
    time: Long,
    realm: String,
    realmId: String,
    authDetails: PayloadAuthDetails,
    resourceType: Option[String],
    operationType: String,
    resourcePath: Option[String],
    representation: Option[String],
    error: Option[String]
) derives Codec

/**
 * Builds payloads for both event kinds. The two overloads differ only in the admin flag and in
 * which optional fields they fill.
 */
object Payload extends FromEvent[Payload]:
  def fromEvent(event: Event, session: KeycloakSession): Payload =
    val realmId = event.getRealmId

    // The realm name is looked up by ID through the session, so the payload carries both.
    Payload(
      admin = false,
      time = event.getTime,
      realm = session.realms().getRealm(realmId).getName,
      realmId = realmId,
      authDetails = PayloadAuthDetails.fromEvent(event, session),
      resourceType = None,
      operationType = event.getType.toString,
      resourcePath = None,
      representation = None,
      // Option turns the null error of a successful event into None, which NullOptions encodes as
      // null rather than as an empty array.
      error = Option(event.getError)
    )

  def fromEvent(event: AdminEvent, session: KeycloakSession): Payload =
    val realmId = event.getRealmId

    Payload(
      admin = true,
      time = event.getTime,
      realm = session.realms().getRealm(realmId).getName,
      realmId = realmId,
      authDetails = PayloadAuthDetails.fromEvent(event, session),
      // Wrapping before toString keeps a missing resource type as None instead of failing on null.
      resourceType = Option(event.getResourceType).map(_.toString),
      operationType = event.getOperationType.toString,
      resourcePath = Option(event.getResourcePath),
      representation = Option(event.getRepresentation),
      error = Option(event.getError)
    )
