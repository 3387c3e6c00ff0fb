// Stand-in of NeoForge's RegisterEvent: posted once on each mod bus when the registries open.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
}
