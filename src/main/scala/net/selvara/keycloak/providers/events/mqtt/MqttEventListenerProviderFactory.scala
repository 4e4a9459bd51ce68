package net.selvara.keycloak.providers.events.mqtt

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.MqttClient
import org.keycloak.events.EventListenerProviderFactory
import org.keycloak.models.{KeycloakSession, KeycloakSessionFactory}
import org.keycloak.Config
import scala.compiletime.uninitialized

/** The `mqtt` event listener that Keycloak loads. [[init]] reads the settings `serverUri` and
  * `topic` and opens the one MQTT connection that every provider publishes on.
  */
class MqttEventListenerProviderFactory extends EventListenerProviderFactory:
  private var client: MqttClient = uninitialized
  private var topic: String      = uninitialized

  def init(config: Config.Scope): Unit =
    topic = config.get("topic", "keycloak/events")
    val serverUri = config.get("serverUri", "tcp://localhost:1883")
    client = MqttClient(serverUri, MqttClient.generateClientId, MemoryPersistence())
    client.connect()

  def create(session: KeycloakSession): MqttEventListenerProvider =
    MqttEventListenerProvider(session = session, client = client, topic = topic)

  def postInit(factory: KeycloakSessionFactory): Unit = ()

  def close(): Unit = client.disconnect()

  def getId: String = "mqtt"
