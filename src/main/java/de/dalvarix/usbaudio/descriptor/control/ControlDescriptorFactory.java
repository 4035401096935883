/*
 * Turns one descriptor inside a larger packet into a typed object. It reads the length byte at the
 * offset, copies that many bytes, and then dispatches on the type byte and, for class-specific
 * interface descriptors, on the subtype byte. The version is passed to the constructors whose
 * layout depends on it. Unmatched types or subtypes become UnknownDescriptor.
 */
package de.dalvarix.usbaudio.descriptor.control;

import de.dalvarix.usbaudio.descriptor.Descriptor;
import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;
import de.dalvarix.usbaudio.descriptor.common.EndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.common.UnknownDescriptor;

public final class ControlDescriptorFactory {
	
	
	/**
	 * The offset must point inside the packet, because the length byte is read without a bounds
	 * check.
	 */
	public static Descriptor create(byte[] packet, int offset, short descType, int version) {
		Descriptor descriptor;
		
		// The length is capped at the bytes remaining: a length byte of 12 with only 8 bytes left
		// gives 8.
		final int length = Math.min(packet[offset] & 0xFF, packet.length - offset);
		// A descriptor too short to hold a type byte gets type 0 and falls to the default branch.
		final int dataType = length > 1 ? packet[offset+1] & 0xFF : 0;
		final int subType = length > 2 ? packet[offset+2] & 0xFF : 0;
		// Each descriptor gets its own array starting at index 0, which matches the fixed offsets
		// its constructor reads.
		byte[] data = new byte[length];
		System.arraycopy(packet, offset, data, 0, data.length);
		
		switch (dataType) {
		// class-specific interface descriptor
		case AudioDescriptor.CS_INTERFACE : {
			switch (subType) {
			case 1 : {
				descriptor = new HeaderDescriptor(data);
				break;
			}
			case 2 : {
				descriptor = new InputTerminalDescriptor(data, version);
				break;
			}
			case 3 : {
				descriptor = new AudioOutputTerminalDescriptor(data, version);
				break;
			}
			case 4 : {
				descriptor = new AudioMixerUnitDescriptor(data, version);
				break;
			}
			case 5 : {
				descriptor = new AudioSelectorUnitDescriptor(data, version);
				break;
			}
			case 6 : {
				// The feature unit is the only constructor here that also receives descType.
				descriptor = new FeatureUnitDescriptor(data, descType, version);
				break;
			}
			// Release 2.0 numbers the extension unit 9; its subtype 8 is the processing unit.
			case 8 :
			case 9 : {
				// For release 2.00 only subtype 9 builds an extension unit, and 8 becomes unknown.
				// For any other version only 8 does, and 9 becomes unknown.
				descriptor = subType == (version == AudioDescriptor.VERSION_2_00 ? 9 : 8) ? new ExtensionUnitDescriptor(data, version) : new UnknownDescriptor(data);
				break;
			}
			case 10 : {
				// The clock descriptors are constructed without a version argument.
				descriptor = new ClockSourceDescriptor(data);
				break;
			}
			case 11 : {
				descriptor = new ClockSelectorDescriptor(data);
				break;
			}
			case 12 : {
				descriptor = new ClockMultiplierDescriptor(data);
				break;
			}
			default : {
				descriptor = new UnknownDescriptor(data);
				break;
			}
			}
			break;
		}
		// endpoint descriptor
		case EndpointDescriptor.TYPE_ENDPOINT : {
			// Endpoint descriptors are matched on the type byte alone, without looking at the
			// subtype.
			descriptor = new EndpointDescriptor(data);
			break;
		}
		default : {
			// Any other type byte is wrapped in UnknownDescriptor with the copied bytes.
			descriptor = new UnknownDescriptor(data);
			break;
		}
		}
		
		return descriptor;
	}
	
}
