/*
 * Parses a raw configuration descriptor block, with the descriptors that follow it, into a
 * configuration header and per-interface lists of audio descriptors. The constructor reads the
 * fixed header fields, then walks the remaining bytes one descriptor at a time. Each standard
 * interface descriptor becomes the current interface, and each later descriptor is routed by that
 * interface's class and subclass. Audio control entries go to one list, audio streaming entries to
 * another, MIDI streaming entries to a third, and the rest to a skipped list. A header descriptor
 * inside an audio control interface sets the release version, and every later control and
 * streaming descriptor is parsed with that version.
 */
package de.dalvarix.usbaudio.descriptor.common;

import de.dalvarix.usbaudio.descriptor.Descriptor;
import de.dalvarix.usbaudio.descriptor.base.AudioDescriptor;
import de.dalvarix.usbaudio.descriptor.control.AudioMixerUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.control.AudioOutputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.control.AudioSelectorUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.control.ClockMultiplierDescriptor;
import de.dalvarix.usbaudio.descriptor.control.ClockSelectorDescriptor;
import de.dalvarix.usbaudio.descriptor.control.ClockSourceDescriptor;
import de.dalvarix.usbaudio.descriptor.control.ExtensionUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.control.FeatureUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.control.HeaderDescriptor;
import de.dalvarix.usbaudio.descriptor.control.InputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.AudioEndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.AudioFormatTypeIDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.AudioInterfaceDescriptor;

import java.util.ArrayList;

public final class ConfigurationDescriptor extends Descriptor {

    /**
     * Standard descriptor type codes. The constructor stores descriptorType exactly as read and
     * does not compare it with either of these.
     */
    public static final int TYPE_CONFIGURATION = 2;
    public static final int TYPE_OTHER_SPEED_CONFIGURATION = 7;

    private final short length;
    private final short descriptorType;
    /**
     * Held as an int because it is a 16-bit unsigned little-endian value, and a short could not
     * hold values above 32767.
     */
    private final int totalLength;
    private final short numInterfaces;
    private final short configurationValue;
    private final short configurationIndex;
    private final short attributes;
    private final short maxPower;
    /**
     * Starts as an empty string and changes only through setString, so it stays empty until a
     * caller supplies the name.
     */
    private String configurationName;

    /**
     * List of descriptors. This contains the audio control interface descriptors and the descriptors parsed after them.
     */
    private final ArrayList audioControlInterfaces;

    /**
     * List of descriptors. This contains the audio streaming interface descriptors and the descriptors parsed after them.
     */
    private final ArrayList audioStreamingInterfaces;

    /**
     * Holds MIDI streaming interface descriptors and, after each one, its following descriptors
     * wrapped as UnknownDescriptor without further decoding.
     */
    private final ArrayList midiStreamingInterfaces;

    /**
     * Holds interface descriptors that were not sorted into an audio list, every descriptor that
     * belongs to such an interface, and any descriptor that appears before the first interface.
     */
    private final ArrayList skippedDescriptors;

    /**
     * data must start with the 9-byte configuration header, or the header reads throw
     * ArrayIndexOutOfBoundsException. When parseAll is false, interfaces whose class is not 1 are
     * skipped together with their descriptors. When it is true, every interface is sorted by its
     * subclass number alone.
     */
    public ConfigurationDescriptor(byte[] data, boolean parseAll) {
        int offset = 0;

        length = (short) (data[offset] & 0xff);
        offset++;

        descriptorType = (short) (data[offset] & 0xff);
        offset++;

        // The high byte is shifted and masked with 0xff00 because a negative Java byte
        // sign-extends when it is shifted. For example, bytes 0x22 then 0x01 give 0x0122 = 290.
        totalLength = ((data[offset + 1] << 8) & 0xff00) | ((data[offset]) & 0x00ff);
        offset += 2;
        // A mismatch is only logged. Parsing continues over the smaller of the two lengths, as
        // computed below.
        if (totalLength != data.length) {
            System.out.println("!!!!!!!!!!!! Configuration descriptor length mismatch !!!!!!!!!!!!");
            System.out.println("Received " + data.length + " bytes but should have received " + totalLength + " bytes!");
        }

        numInterfaces = (short) (data[offset] & 0xff);
        offset++;

        configurationValue = (short) (data[offset] & 0xff);
        offset++;

        configurationIndex = (short) (data[offset] & 0xff);
        offset++;

        attributes = (short) (data[offset] & 0xff);
        offset++;

        maxPower = (short) (data[offset] & 0xff);
        offset++;

        configurationName = "";

        System.out.println("This configuration has " + this.numInterfaces + " interfaces.");

        audioControlInterfaces = new ArrayList();
        audioStreamingInterfaces = new ArrayList();
        midiStreamingInterfaces = new ArrayList();
        skippedDescriptors = new ArrayList();

        // Bounds the walk so it covers neither bytes past the declared total nor bytes past the
        // array. For example, totalLength 290 with 256 received bytes walks 256 bytes.
        final int realLength = totalLength < data.length ? totalLength : data.length;
        // Stays set until the next interface descriptor replaces it, so every non-interface
        // descriptor is attributed to the most recent interface.
        InterfaceDescriptor currentIfDesc = null; // the interface the following descriptors belong to
        // Stays 0 until an audio control header with a supported release is seen. Any control or
        // streaming descriptor parsed before that header receives 0 as its version.
        int acInterfaceHeaderReleaseVersion = 0;

        // offset starts at 9, just past the header. Each pass consumes exactly one descriptor,
        // whose first byte is its own length.
        while (offset < realLength) {
            final int localOffset = offset;

            final int descriptorLength = data[localOffset] & 0xff;
            // A length below 2 cannot hold the length and type bytes. A length running past the
            // array end would make the copy fail. Either case ends the walk, and everything
            // already collected is kept.
            if (descriptorLength < 2 || descriptorLength > data.length - localOffset) {
                System.out.println("Stopping to parse this config because descriptor length " + descriptorLength + " at offset " + localOffset + " is invalid!");
                break;
            }

            final byte[] descriptorData = new byte[descriptorLength];
            System.arraycopy(data, localOffset, descriptorData, 0, descriptorData.length);

            Descriptor descriptor;
            // Only standard interface, endpoint and interface association types are decoded here.
            // Any other type is wrapped as UnknownDescriptor, and the interface branches below may
            // re-decode those bytes by class.
            int type = data[localOffset + 1] & 0xff;
            switch (type) {
                case InterfaceDescriptor.TYPE_INTERFACE:
                    descriptor = new InterfaceDescriptor(descriptorData);
                    break;
                case EndpointDescriptor.TYPE_ENDPOINT:
                    descriptor = new EndpointDescriptor(descriptorData);
                    break;

                case InterfaceAssociationDescriptor.TYPE_INTERFACE_ASSOCIATION:
                    descriptor = new InterfaceAssociationDescriptor(descriptorData);
                    break;
                default:
                    descriptor = new UnknownDescriptor(descriptorData);
            }

            // An association descriptor is only logged. It is added to no list and does not change
            // currentIfDesc, so it has no effect on routing.
            if (descriptor instanceof InterfaceAssociationDescriptor) {
                System.out.println("Found interface association descriptor, just FYI.");
                InterfaceAssociationDescriptor iadDesc = (InterfaceAssociationDescriptor) descriptor;
                System.out.println("Interfaces from nr. " + iadDesc.getFirstInterface() + " to nr. " + (iadDesc.getFirstInterface() + iadDesc.getInterfaceCount() - 1) + " are associated to one function.");
                System.out.println("Function class is: " + iadDesc.getFunctionClass());
                System.out.println("Function subclass is: " + iadDesc.getFunctionSubClass());
            } else if (descriptor instanceof InterfaceDescriptor) {
                final InterfaceDescriptor ifDesc = (InterfaceDescriptor) descriptor;
                // currentIfDesc is assigned before the class check, so even a skipped interface
                // becomes the owner of the descriptors that follow it. Those descriptors are then
                // skipped as well.
                currentIfDesc = ifDesc;
                ifDesc.print();
                // interface class 1: audio; subclasses 1: control, 2: streaming, 3: midi streaming
                if (currentIfDesc.getInterfaceClass() != 1 && !parseAll) {
                    System.out.println("Skipping non-audio interface");
                    skippedDescriptors.add(descriptor);
                } else if (ifDesc.getInterfaceSubclass() == 1) {
                    System.out.println("Found new audio control interface descriptor!");
                    audioControlInterfaces.add(ifDesc);
                } else if (ifDesc.getInterfaceSubclass() == 2) {
                    System.out.println("Found new audio streaming interface descriptor!");
                    audioStreamingInterfaces.add(ifDesc);
                } else if (ifDesc.getInterfaceSubclass() == 3) {
                    System.out.println("Found new midi streaming interface descriptor!");
                    midiStreamingInterfaces.add(ifDesc);
                } else {
                    System.out.println("Skipping audio interface with subclass: " + ifDesc.getInterfaceSubclass());
                    skippedDescriptors.add(descriptor);
                }
            } else if (currentIfDesc == null) {
                System.err.println("Skipping unexpected descriptor: " + descriptor);
                descriptor.print();
                skippedDescriptors.add(descriptor);
            } else if (currentIfDesc.getInterfaceClass() != 1 && !parseAll) {
                System.out.println("Skipping interface with class: " + currentIfDesc.getInterfaceClass());
                descriptor.print();
                skippedDescriptors.add(descriptor);
            } else if (currentIfDesc.getInterfaceSubclass() == 1) {
                System.out.println("Parsing audio control descriptor:");
                final short interfaceNumber = currentIfDesc.getInterfaceNumber();
                // Reads the same length byte as descriptorLength. It was already checked, so the
                // copy below stays inside the array.
                int localLength = data[localOffset] & 0xff;
                int localDescriptorType = data[localOffset + 1] & 0xff;
                // A 2-byte descriptor has no subtype byte. It gets subtype 0, which falls to the
                // UnknownDescriptor default.
                int localDescriptorSubtype = localLength > 2 ? data[localOffset + 2] & 0xff : 0;
                final byte[] localDescriptorData = new byte[localLength];
                System.arraycopy(data, localOffset, localDescriptorData, 0, localDescriptorData.length);
                Descriptor localDescriptor;

                switch (localDescriptorType) {
                    case EndpointDescriptor.TYPE_ENDPOINT:
                        localDescriptor = new EndpointDescriptor(localDescriptorData);
                        break;
                    // The class-specific interface's subtype selects the audio control terminal, unit
                    // or clock entity.
                    case AudioDescriptor.CS_INTERFACE:
                        switch (localDescriptorSubtype) {
                            case 1:
                                localDescriptor = new HeaderDescriptor(localDescriptorData);
                                break;
                            case 2:
                                localDescriptor = new InputTerminalDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                                break;
                            case 3:
                                localDescriptor = new AudioOutputTerminalDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                                break;
                            case 4:
                                localDescriptor = new AudioMixerUnitDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                                break;
                            case 5:
                                localDescriptor = new AudioSelectorUnitDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                                break;
                            case 6:
                                // Only the feature unit also receives the owning interface number,
                                // in addition to the release version.
                                localDescriptor = new FeatureUnitDescriptor(localDescriptorData, interfaceNumber, acInterfaceHeaderReleaseVersion);
                                break;
                            // Release 2.0 numbers the extension unit 9; its subtype 8 is the processing unit.
                            case 8:
                            case 9:
                                // The chosen subtype depends on the release. With release 2.0,
                                // subtype 9 becomes an ExtensionUnitDescriptor and subtype 8
                                // becomes UnknownDescriptor. With release 1.0, or before any
                                // header, subtype 8 becomes the extension unit and subtype 9
                                // becomes UnknownDescriptor.
                                localDescriptor = localDescriptorSubtype == (acInterfaceHeaderReleaseVersion == AudioDescriptor.VERSION_2_00 ? 9 : 8) ? new ExtensionUnitDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion) : new UnknownDescriptor(localDescriptorData);
                                break;
                            case 10:
                                localDescriptor = new ClockSourceDescriptor(localDescriptorData);
                                break;
                            case 11:
                                localDescriptor = new ClockSelectorDescriptor(localDescriptorData);
                                break;
                            case 12:
                                localDescriptor = new ClockMultiplierDescriptor(localDescriptorData);
                                break;
                            default:
                                localDescriptor = new UnknownDescriptor(localDescriptorData);
                        }
                        break;
                    default:
                        localDescriptor = new UnknownDescriptor(localDescriptorData);
                }

                localDescriptor.print();

                // The header must come before the other control entries, because the entries
                // parsed earlier were built with the version still at its earlier value.
                if (localDescriptor instanceof HeaderDescriptor) {
                    HeaderDescriptor headerDesc = (HeaderDescriptor) localDescriptor;
                    // supported releases: 1.0 and 2.0 (BCD)
                    if (headerDesc.getSpecRelease() == AudioDescriptor.VERSION_1_00 || headerDesc.getSpecRelease() == AudioDescriptor.VERSION_2_00) {
                        acInterfaceHeaderReleaseVersion = headerDesc.getSpecRelease();
                    } else {
                        System.out.println("Stopping to parse this config because release version is not supported!");
                        // Returning here leaves the constructor with every list holding only what
                        // was collected so far. The unsupported header itself is not added, and no
                        // later descriptor is read.
                        return;
                    }
                }
                // Every control-branch descriptor is added, including endpoints and
                // UnknownDescriptor wrappers, in the same order as in the data.
                audioControlInterfaces.add(localDescriptor);
            } else if (currentIfDesc.getInterfaceSubclass() == 2) {
                System.out.println("Parsing audio streaming descriptor:");
                int localLength = data[localOffset] & 0xff;
                int localDescriptorType = data[localOffset + 1] & 0xff;
                int localDescriptorSubtype = localLength > 2 ? data[localOffset + 2] & 0xff : 0;
                // The fourth byte is read as the format type only when the descriptor is long
                // enough to contain it; otherwise 0 is used, which leads to UnknownDescriptor.
                int formatType = localLength > 3 ? data[localOffset + 3] & 0xff : 0;
                final byte[] localDescriptorData = new byte[localLength];
                System.arraycopy(data, localOffset, localDescriptorData, 0, localDescriptorData.length);
                Descriptor localDescriptor;

                switch (localDescriptorType) {
                    case InterfaceDescriptor.TYPE_INTERFACE:
                        localDescriptor = new InterfaceDescriptor(localDescriptorData);
                        break;
                    case EndpointDescriptor.TYPE_ENDPOINT:
                        localDescriptor = new EndpointDescriptor(localDescriptorData);
                        break;

                    case AudioDescriptor.CS_INTERFACE:
                        switch (localDescriptorSubtype) {
                            case AudioInterfaceDescriptor.AS_GENERAL:
                                // The version passed here is the one set by the most recent audio
                                // control header. A streaming interface is therefore decoded
                                // correctly only if that header appeared earlier in the data.
                                localDescriptor = new AudioInterfaceDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                                break;
                            case 2:
                                // Only format type 1 is decoded into AudioFormatTypeIDescriptor.
                                // Every other format type is kept as UnknownDescriptor.
                                switch (formatType) {
                                    case 1:
                                        localDescriptor = new AudioFormatTypeIDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                                        break;
                                    default:
                                        localDescriptor = new UnknownDescriptor(localDescriptorData);
                                }
                                break;
                            default:
                                localDescriptor = new UnknownDescriptor(localDescriptorData);
                        }
                        break;
                    case AudioEndpointDescriptor.CS_ENDPOINT:
                        localDescriptor = new AudioEndpointDescriptor(localDescriptorData, acInterfaceHeaderReleaseVersion);
                        break;
                    default:
                        localDescriptor = new UnknownDescriptor(localDescriptorData);
                }

                localDescriptor.print();
                // Streaming-branch descriptors of every kind are added in data order, after the
                // interface descriptor they follow.
                audioStreamingInterfaces.add(localDescriptor);
            } else if (currentIfDesc.getInterfaceSubclass() == 3) {
                System.out.println("Parsing midi streaming descriptor:");
                // The byte at localOffset is the already-checked descriptorLength, so this copy
                // has the same size as descriptorData.
                final byte[] localDescriptorData = new byte[data[localOffset] & 0xff];
                System.arraycopy(data, localOffset, localDescriptorData, 0, localDescriptorData.length);

                Descriptor localDescriptor = new UnknownDescriptor(localDescriptorData);
                localDescriptor.print();
                midiStreamingInterfaces.add(localDescriptor);
            } else {
                System.out.println("Skipping audio interface with subclass: " + currentIfDesc.getInterfaceSubclass());
                descriptor.print();
                skippedDescriptors.add(descriptor);
            }

            // Advances by the descriptor's own declared length, so the next pass starts at the
            // following descriptor's length byte.
            offset += descriptorData.length;
        }

    }

    @Override
    public final short getType() {
        return descriptorType;
    }

    @Override
    public final short getLength() {
        return length;
    }

    private short getNumInterfaces() {
        return numInterfaces;
    }

    public final short getConfigurationValue() {
        return configurationValue;
    }

    /**
     * Ignores stringChoser and always returns the single configuration name, which is an empty
     * string until setString is called.
     */
    @Override
    public final String getString(short stringChoser) {
        return configurationName;
    }

    /**
     * Returns 1, which equals the number of string slots that getString and setString serve for
     * this class.
     */
    @Override
    public final short getFlags() {
        return 1;
    }

    /**
     * Ignores valueChoser and always returns configurationIndex, the byte read at offset 6 of the
     * header.
     */
    @Override
    public final short getValue(short valueChoser) {
        return configurationIndex;
    }

    /**
     * Overwrites the configuration name, whatever stringChoser is.
     */
    @Override
    public final void setString(short stringChoser, String str) {
        this.configurationName = str;
    }

    /**
     * Returns the list field itself, so a caller that changes it also changes this descriptor's
     * contents.
     */
    public final ArrayList getAudioControlInterfaces() {
        return audioControlInterfaces;
    }

    public final ArrayList getAudioStreamingInterfaces() {
        return audioStreamingInterfaces;
    }

    private ArrayList getMidiStreamingInterfaces() {
        return midiStreamingInterfaces;
    }

    public final ArrayList getSkippedDescriptors() {
        return skippedDescriptors;
    }

    @Override
    public final void print() {
        StringBuffer buffer = buildDescription();
        System.out.println(buffer.toString());
    }

    /**
     * Includes only the length, with no trailing newline. None of the parsed lists appear in this
     * text.
     */
    private StringBuffer buildDescription() {
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("Configuration descriptor:\n");
        mBuffer.append("-------------------------\n");
        mBuffer.append("Length: " + length);
        return mBuffer;
    }
}
