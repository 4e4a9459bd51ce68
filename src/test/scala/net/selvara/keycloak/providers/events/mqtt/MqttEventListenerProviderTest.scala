/*
 * Needs an MQTT broker on localhost:1883, which is also the factory's default server. Each test
 * builds an event, passes it to a provider from the factory, and compares the JSON the subscriber
 * receives.
 */
package net.selvara.keycloak.providers.events.mqtt

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import org.eclipse.paho.client.mqttv3.MqttClient
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{After, Before, Test}
import org.keycloak.events.admin.{AdminEvent, AuthDetails, OperationType, ResourceType}
import org.keycloak.events.{Event, EventType}
import org.keycloak.models.KeycloakSession
import org.keycloak.Config
import org.mockito.Answers.RETURNS_DEEP_STUBS
import org.mockito.Mockito.{mock, when}

/** Sends events through the listener as Keycloak joins it, and reads what reaches the broker */
class MqttEventListenerProviderTest:
  private val factory    = MqttEventListenerProviderFactory()
  private val subscriber = MqttClient("tcp://localhost:1883", MqttClient.generateClientId)
  private val received   = LinkedBlockingQueue[String]()
  private val session    = mock(classOf[KeycloakSession], RETURNS_DEEP_STUBS)

  @Before def start(): Unit =
    // Must come before factory.init, which reads the topic once.
    System.setProperty("keycloak.eventsListener.mqtt.topic", "test/events")
    subscriber.connect()
    // Subscribing before any publish keeps the first message from being missed.
    subscriber.subscribe("test/events", (_, message) => received.put(String(message.getPayload)))
    factory.init(Config.scope("eventsListener", "mqtt"))
    // Deep stubs let this whole chain be stubbed. That is why realm id r1 shows up as
    // "realm":"demo" in the expected JSON.
    when(session.realms().getRealm("r1").getName).thenReturn("demo")

  @After def stop(): Unit =
    // This disconnects the client shared by every provider the test created.
    factory.close()
    subscriber.disconnect()

  /**
   * Returns null if nothing arrives within five seconds, so a missing message fails the assertion
   * instead of hanging.
   */
  private def published: String = received.poll(5, TimeUnit.SECONDS)

  @Test def unknownUserLoginError(): Unit =
    val event = Event()
    event.setType(EventType.LOGIN_ERROR)
    event.setRealmId("r1")
    event.setClientId("app")
    event.setError("user_not_found")
    factory.create(session).onEvent(event)
    // The time is 0 because it was never set.
    assertEquals(
      """{"admin":false,"time":0,"realm":"demo","realmId":"r1","authDetails":{"realmId":"r1","clientId":"app","userId":null,"ipAddress":null},"resourceType":null,"operationType":"LOGIN_ERROR","resourcePath":null,"representation":null,"error":"user_not_found"}""",
      published
    )

  @Test def adminEvents(): Unit =
    val auth = AuthDetails()
    auth.setUserId("admin")
    val event = AdminEvent()
    event.setRealmId("r1")
    event.setAuthDetails(auth)
    event.setResourceType(ResourceType.USER)
    event.setOperationType(OperationType.CREATE)
    event.setResourcePath("users/u2")
    event.setRepresentation("{}")
    factory.create(session).onEvent(event, true)
    assertEquals(
      """{"admin":true,"time":0,"realm":"demo","realmId":"r1","authDetails":{"realmId":null,"clientId":null,"userId":"admin","ipAddress":null},"resourceType":"USER","operationType":"CREATE","resourcePath":"users/u2","representation":"{}","error":null}""",
      published
    )
    // Reuses the same event to check that a null resourcePath is still written as an explicit
    // null.
    event.setResourcePath(null)
    factory.create(session).onEvent(event, true)
    assertTrue(published.contains(""""resourcePath":null"""))
