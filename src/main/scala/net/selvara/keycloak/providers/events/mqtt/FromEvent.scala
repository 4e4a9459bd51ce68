package net.selvara.keycloak.providers.events.mqtt

import org.keycloak.events.admin.AdminEvent
import org.keycloak.events.Event
import org.keycloak.models.KeycloakSession

/** Builds a `T` from a user event or from an admin event */
trait FromEvent[T]:
  def fromEvent(event: Event, session: KeycloakSession): T
  def fromEvent(event: AdminEvent, session: KeycloakSession): T
