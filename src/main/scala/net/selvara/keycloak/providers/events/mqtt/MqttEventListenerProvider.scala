/*
 * Both onEvent overloads turn the event into a Payload using the session and hand it to publish,
 * which sends it through the shared client. The factory opens and disconnects that client, so
 * close here does nothing.
 */
package net.selvara.keycloak.providers.events.mqtt

import io.bullet.borer.Json
import org.eclipse.paho.client.mqttv3.MqttClient
import org.keycloak.events.admin.AdminEvent
import org.keycloak.events.{Event, EventListenerProvider}
import org.keycloak.models.KeycloakSession

/** Publishes the [[Payload]] of each event as one JSON message on `topic` */
class MqttEventListenerProvider(session: KeycloakSession, client: MqttClient, topic: String)
    extends EventListenerProvider:
  def onEvent(event: Event): Unit = publish(Payload.fromEvent(event, session))

  def onEvent(event: AdminEvent, includeRepresentation: Boolean): Unit =
    publish(Payload.fromEvent(event, session))

  def close(): Unit = ()

  private def publish(payload: Payload): Unit =
    // Paho arguments: QoS 1, so delivery is at least once and duplicates can reach subscribers,
    // and retained is false.
    client.publish(topic, Json.encode(payload).toByteArray, 1, false)
