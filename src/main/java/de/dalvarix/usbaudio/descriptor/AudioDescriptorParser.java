package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.descriptor.control.AudioControlDescriptor;
import de.dalvarix.usbaudio.descriptor.control.AudioOutputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.control.ClockSourceDescriptor;
import de.dalvarix.usbaudio.descriptor.control.FeatureUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.control.InputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.AudioEndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.AudioFormatTypeIDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.AudioInterfaceDescriptor;
import de.dalvarix.usbaudio.descriptor.common.ConfigurationDescriptor;
import de.dalvarix.usbaudio.descriptor.common.DeviceDescriptor;
import de.dalvarix.usbaudio.descriptor.common.DeviceQualifierDescriptor;
import de.dalvarix.usbaudio.descriptor.common.EndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.common.InterfaceDescriptor;
import de.dalvarix.usbaudio.descriptor.common.StringDescriptor;
import de.dalvarix.usbaudio.descriptor.common.StringLanguageDescriptor;
import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.request.AbstractControlRequest;
import de.dalvarix.usbaudio.request.FeatureUnitControlRequest;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.generic.impl.EmuSampleRateSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the descriptors of one USB device through the native interface. For an audio device it
 * also derives the feature unit controls for each direction, the clock entity chains, the playback
 * and record stream configurations and the interfaces to detach. All results stay in fields and
 * are read through the getters after parse.
 */
public class AudioDescriptorParser {

	private final AbstractNativeInterface nativeInterface;

	/**
	 * Every descriptor read in parse, in read order, including null entries for some failed reads.
	 */
	private final ArrayList/*<byte[]>*/ rawDescriptors;

	private boolean isSoundCard;

	private int deviceSpeed;

	private short configurationValue; // the configuration value that is used for this USB audio card

	private HashMap/*<Integer (unique controlID), FeatureUnitControlRequest>*/ recordControls;

	private HashMap/*<Integer (unique controlID), FeatureUnitControlRequest>*/ playControls;

	private HashMap/*<Integer (unique controlID), FeatureUnitControlRequest>*/ otherControls;

	/**
	 * Filled in parse: the key is a clock source ID and the value is the list of Group chains
	 * built from it.
	 */
	private  HashMap/*<Integer (clock source),ArrayList<Group>>*/ clockChains;

	private ArrayList/*<StreamingControlRequest>*/ playbackStreams;

	private ArrayList/*<StreamingControlRequest>*/ recordStreams;

	/**
	 * May list the same interface number more than once.
	 */
	private Integer[] detachableInterfaces;

	/**
	 * Candidate rates offered when a format descriptor declares a continuous range. The table is
	 * ascending, so results are ascending too.
	 */
	private static final int[] sampleRates = new int[] {8000,16000,24000,32000,44100,48000};

	
	private DeviceDescriptor deviceDescriptor;

	
	/**
	 * @param nativeInterface
	 */
	public AudioDescriptorParser(AbstractNativeInterface nativeInterface) {
		this.nativeInterface = nativeInterface;
		this.rawDescriptors = new ArrayList();
	}

		/**
		 * Reads descriptors from USB device and parses them into member variables.
		 *
		 * @param descriptorDepth passed on when a cached configuration descriptor is requested
		 * @return true if operation was successful, false otherwise
		 */
		public  boolean parse(int descriptorDepth) {
			// parse returns false only when an exception is thrown, including the one for an
			// unreadable device descriptor. rawDescriptors is never cleared, so repeated calls
			// append to it. The control maps, stream lists and detachableInterfaces are reassigned
			// only when a sound card is found.
			isSoundCard = false; // initialize for reentrant call
			try {
				deviceSpeed = nativeInterface.getDeviceSpeed();
				byte[] dataArrDevice;

				// read device descriptor, fall back to the cached one
				dataArrDevice = nativeInterface.readDescriptor(DeviceDescriptor.TYPE_DEVICE, 0, 18, 18+4, 2);
				if (dataArrDevice == null) {
					dataArrDevice = nativeInterface.getCachedDeviceDescriptor();
				}
				// When neither the read nor the cache gives a descriptor, null is still appended
				// to rawDescriptors, and the exception below ends the parse with false.
				rawDescriptors.add(dataArrDevice);

				deviceDescriptor = null;
				if (dataArrDevice != null) {
					deviceDescriptor = new DeviceDescriptor(dataArrDevice);
					deviceDescriptor.print();
					System.out.println( "Vendor ID: 0x" + Integer.toHexString(deviceDescriptor.getIdVendor()));
					System.out.println( "Product ID: 0x" + Integer.toHexString(deviceDescriptor.getIdProduct()));

					// bcdUsb is binary-coded decimal, so 0x0200 is version 2.00.
					if (deviceSpeed == 3 && deviceDescriptor.getBcdUsb() >= 0x0200) {
						byte[] dataArrQualifier = nativeInterface.readDescriptor(DeviceQualifierDescriptor.TYPE_DEVICE_QUALIFIER, 0, 10, 10+10, 10);
						// A failed qualifier read also appends null to rawDescriptors.
						rawDescriptors.add(dataArrQualifier);
						if (dataArrQualifier != null) {
							DeviceQualifierDescriptor deviceQualifierDescriptor = new DeviceQualifierDescriptor(dataArrQualifier);
							deviceQualifierDescriptor.print();
							if (deviceQualifierDescriptor.getNumOtherSpeedConfigurations() > 0) {
								for (int i= 0; i<deviceQualifierDescriptor.getNumOtherSpeedConfigurations(); ++i) {
									dataArrDevice = nativeInterface.readDescriptor(ConfigurationDescriptor.TYPE_OTHER_SPEED_CONFIGURATION, i, 4, 4, 0);
									if (dataArrDevice != null) {
										rawDescriptors.add(dataArrDevice);

										// This uses the same little-endian total length as for
										// configurations. These other-speed configurations are
										// kept only as raw bytes and are never parsed.
										int maxLenOther = (dataArrDevice[3] << 8)&0xFF00;
										maxLenOther |= (dataArrDevice[2])&0xFF;

										dataArrDevice = nativeInterface.readDescriptor(ConfigurationDescriptor.TYPE_OTHER_SPEED_CONFIGURATION, i, maxLenOther, maxLenOther+1000, 100);
										if (dataArrDevice != null) {
											System.out.println( "Found config at other speed!");
											rawDescriptors.add(dataArrDevice);
										}
									}
								}
							}
							else {
								System.out.println("No configurations at other speed!");
							}
						}
						else {
							System.out.println("Device qualifier descriptor could not be read/is not supported!");
						}
					}

					byte[] dataArrLan;
					StringLanguageDescriptor stringLanguageDescriptor = null;
					dataArrLan = nativeInterface.readDescriptor(StringLanguageDescriptor.TYPE_STRING_LANGUAGE, 0, 10, 100, 10);
					if (dataArrLan != null) {
						rawDescriptors.add(dataArrLan);

						// check if length of descriptor has changed
						byte length = dataArrLan[0];
						// Byte 0 holds the descriptor's total length. The language descriptor has
						// 2 header bytes plus 2 per language ID, so the first 10 bytes cover up to
						// four IDs. A longer one, for example six IDs with length 14, is read
						// again at its declared size.
						if (length > dataArrLan.length) {
							// read again with new length
							dataArrLan = nativeInterface.readDescriptor(StringLanguageDescriptor.TYPE_STRING_LANGUAGE, 0, length, 2*length, length);
							if (dataArrLan != null) {
								rawDescriptors.add(dataArrLan);
								stringLanguageDescriptor = new StringLanguageDescriptor(dataArrLan);
								stringLanguageDescriptor.print();
							}
							else {
								System.out.println("String descriptor language descriptor could not be successfully read!");
							}
						}
						else {
							stringLanguageDescriptor = new StringLanguageDescriptor(dataArrLan);
							stringLanguageDescriptor.print();
						}
					}
					// Only the first language ID is used. Without a language descriptor, or with
					// an empty ID list, no strings are read.
					if (stringLanguageDescriptor != null) {
						int[] languageIds = stringLanguageDescriptor.getLanguageIds();
						if (languageIds.length > 0){

							// if there is at least one Language id, we simply use the first one for all strings
							int languageId = languageIds[0];
							// Each slot i whose getValue(i) is nonzero is fetched as a string
							// descriptor, and 0 means the slot has no string. The slot number is
							// passed to setString, and getManufacturerString and getProductString
							// read slots 0 and 1.
							for (short i=0; i<deviceDescriptor.getFlags(); ++i) {
								if (deviceDescriptor.getValue(i) != 0) {
									byte initLen = 50; // try to read 50 bytes maximum in initial step
									int maxLen = 400;
									dataArrDevice = nativeInterface.readStringDescriptor(deviceDescriptor.getValue(i), languageId, initLen, maxLen, initLen);
									if (dataArrDevice == null) {
										System.out.println("String descriptor at index " + i + " not found!");
									}
									else {
										rawDescriptors.add(dataArrDevice);
										// check if length of message has changed
										int dataLength = dataArrDevice[0] & 0xFF;
										// Same length check as for the language descriptor: a
										// string longer than the first 50 bytes is read again with
										// its declared length.
										if (dataLength > dataArrDevice.length) {
											System.out.println("String descriptor longer than initial length! Total length="+dataLength);
											dataArrDevice = nativeInterface.readStringDescriptor(deviceDescriptor.getValue(i), languageId, dataLength, 2*dataLength, dataLength);
											if (dataArrDevice != null) {
												StringDescriptor stringDescriptor = new StringDescriptor(dataArrDevice);
												String actString = stringDescriptor.getText();
												System.out.println("Found string: " +actString);
												deviceDescriptor.setString(i, actString);
											}
											else {
												System.out.println("String descriptor at index " + i + " could not be properly read!");
											}
										}
										else {
											StringDescriptor stringDescriptor = new StringDescriptor(dataArrDevice);
											String actString = stringDescriptor.getText();
											System.out.println("Found string: "+actString);
											deviceDescriptor.setString(i, actString);
										}
									}
								}
								else {
									System.out.println("No string descriptor present for device descriptor, index " +i+".");
								}
							}
						}
					}
				}
				else {
					throw new UnsupportedOperationException("Could not read device descriptor!");
				}

				// devices whose configuration descriptors need special handling while parsing
				final boolean isFakeAudio;
				// 1054 equals 0x41E, and the three product IDs equal 0x3F02, 0x3F04 and 0x3F19.
				// These are the same devices whose streams and controls are replaced further
				// below.
				if (deviceDescriptor.getIdVendor() == 1054 && (deviceDescriptor.getIdProduct() == 16130 || deviceDescriptor.getIdProduct() == 16132 || deviceDescriptor.getIdProduct() == 16153)) {
					isFakeAudio = true;
				}
				else {
					isFakeAudio = false;
				}

				System.out.println("Number configurations="+deviceDescriptor.getNumConfigurations());
				final ArrayList/*<ConfigurationDescriptor>*/ configurationList = new ArrayList(); // list with ConfigurationDescriptor objects that represent available configurations
				for (int i=0; i < deviceDescriptor.getNumConfigurations(); ++i) {
					dataArrDevice = nativeInterface.readDescriptor(ConfigurationDescriptor.TYPE_CONFIGURATION, i, 4, 4, 0);
					if (dataArrDevice != null) {
						rawDescriptors.add(dataArrDevice);

						// Bytes 2 and 3 of the configuration header hold the little-endian total
						// length of the configuration, including all its interface and endpoint
						// descriptors. Example: bytes 0x19, 0x01 give 0x0119 = 281, and the
						// configuration is then read in full.
						int maxLenConfig = (dataArrDevice[3] << 8)&0xFF00;
						maxLenConfig |= (dataArrDevice[2])&0xFF;

						dataArrDevice = nativeInterface.readDescriptor(ConfigurationDescriptor.TYPE_CONFIGURATION, i, maxLenConfig, maxLenConfig+1000, 100);
						if (dataArrDevice != null) {
							rawDescriptors.add(dataArrDevice);
							ConfigurationDescriptor configDescriptor = new ConfigurationDescriptor(dataArrDevice, isFakeAudio);
							configurationList.add(configDescriptor);
						}
					}
					// This is reached when either the header read or the full read failed, and the
					// cached descriptor for this index is used instead. An empty cached array is
					// ignored.
					if (dataArrDevice == null) {
						dataArrDevice = nativeInterface.getCachedConfigurationDescriptor(i, descriptorDepth);
						System.out.println("Cached config descriptor object="+dataArrDevice);
						if (dataArrDevice != null && dataArrDevice.length > 0) {
							rawDescriptors.add(dataArrDevice);
							ConfigurationDescriptor configDescriptor = new ConfigurationDescriptor(dataArrDevice, isFakeAudio);
							configurationList.add(configDescriptor);
						}
					}
				}

				// class, subclass and protocol either defined per interface (0/0/0) or by interface association (239/2/1)
				boolean deviceClassIsAudio = false;
				if (deviceDescriptor.getDeviceClass() == 0 && deviceDescriptor.getDeviceSubClass() == 0 && deviceDescriptor.getDeviceProtocol() == 0) {
					deviceClassIsAudio = true;
				}
				if (deviceDescriptor.getDeviceClass() == 239 && deviceDescriptor.getDeviceSubClass() == 2 && deviceDescriptor.getDeviceProtocol() == 1) {
					deviceClassIsAudio = true;
				}
				// Any other class triple ends here with isSoundCard false, yet parse still returns
				// true. Callers must check getIsSoundCard().
				if (deviceClassIsAudio == true) {

					ArrayList/*<ConfigurationDescriptor>*/ audioConfigurationList = new ArrayList();
					for (Iterator it=configurationList.iterator(); it.hasNext();) {
						ConfigurationDescriptor actConfig = (ConfigurationDescriptor)it.next();
						// A configuration counts as audio only when it has at least one audio
						// control entry and one audio streaming entry.
						if (actConfig.getAudioControlInterfaces().size() > 0 && actConfig.getAudioStreamingInterfaces().size() > 0) {
							audioConfigurationList.add(actConfig);
						}
					}

					if (audioConfigurationList.size() > 0) {
						isSoundCard = true;

						// only the first audio related configuration is used
						ConfigurationDescriptor usedConfig = (ConfigurationDescriptor)audioConfigurationList.get(0);

						// configurationValue is set only when a sound card is found; otherwise it
						// keeps its earlier value.
						configurationValue = usedConfig.getConfigurationValue();

						ArrayList/*<AudioControlDescriptor>*/ audioControlList = new ArrayList();
						for (Iterator it=usedConfig.getAudioControlInterfaces().iterator(); it.hasNext();) {
							Object obj = it.next();
							if (obj instanceof AudioControlDescriptor) {
								audioControlList.add((AudioControlDescriptor)obj);
							}
						}


						// Keyed by unit ID. If two descriptors share a unit ID, the later one
						// replaces the earlier TerminalUnit.
						HashMap controlMap = new HashMap(); // with control ID as key, TerminalUnit as value
						for (Iterator iterator = audioControlList.iterator(); iterator.hasNext();) {
							AudioControlDescriptor actDescriptor = (AudioControlDescriptor)iterator.next();
							controlMap.put(new Integer(actDescriptor.getUnitId()), new TerminalUnit(actDescriptor.getUnitId(),actDescriptor.describe(), actDescriptor));
						}

						// For every unit, each unit that lists it among its source IDs becomes one
						// of its links, and that consumer's counter is incremented once per
						// feeding unit. The break means a consumer naming the same source twice is
						// linked only once. controlMap must be complete before this loop, since
						// both ends are looked up in it.
						for (Iterator it = audioControlList.iterator(); it.hasNext();) {
							AudioControlDescriptor actDescriptor = (AudioControlDescriptor)it.next();
							TerminalUnit actTerminalUnit = (TerminalUnit)controlMap.get(new Integer(actDescriptor.getUnitId()));
							for (Iterator it2 = audioControlList.iterator(); it2.hasNext();) {
								AudioControlDescriptor actDescriptor2 = (AudioControlDescriptor)it2.next();
								int[] sourceIds = actDescriptor2.getSourceIds();
								for (int i2=0; i2<sourceIds.length; ++i2) {
									if (sourceIds[i2] == actTerminalUnit.getId()) {
										actTerminalUnit.addLink(actDescriptor2.getUnitId());
										TerminalUnit sourceTerminalUnit = (TerminalUnit)controlMap.get(new Integer(actDescriptor2.getUnitId()));
										sourceTerminalUnit.increment();
										break;
									}
								}
							}
						}
						// terminal units have been linked, now follow the links from each input terminal

						playControls = new HashMap(); // control that are available if an audio signal is send to a device (speaker control), key is Integer (unique ControlID)
						recordControls = new HashMap(); // control that are available if the device delivers an audio signal (microphone control), key is Integer (unique ControlID)
						otherControls = new HashMap(); // control that are available but unknown how to process (in case there are controls mixed from play and record signal, or if the path is not fully known), key is Integer (unique ControlID)

						// list with clock source IDs
						ArrayList/*<Integer>*/ clockSources = new ArrayList();

						for (Iterator it = audioControlList.iterator(); it.hasNext();) {
							Object controlDescriptorObj = it.next();
							if (controlDescriptorObj instanceof InputTerminalDescriptor) {
								InputTerminalDescriptor inputTerminalDescriptor = (InputTerminalDescriptor)controlDescriptorObj;
								ArrayList foundControlRequests = new ArrayList();
								// read out clock source
								if (controlDescriptorObj instanceof InputTerminalDescriptor) {
									InputTerminalDescriptor terminalDescriptor = (InputTerminalDescriptor)controlDescriptorObj;
									if (terminalDescriptor.getInputIds().length > 0) {
										// Only the first input ID of a terminal is collected as
										// its clock source. clockSources compares boxed Integers
										// by value, so each ID is kept once, in first-seen order.
										int actClockSource = terminalDescriptor.getInputIds()[0];
										if (clockSources.contains(actClockSource) == false) {
											// do not add one clock source ID more than once
											clockSources.add(actClockSource);
										}
									}
								}

								AudioOutputTerminalDescriptor outputTerminalDescriptor = null;
								if (controlDescriptorObj instanceof InputTerminalDescriptor) {
									// Walks downstream from this input terminal along the links.
									// Feature unit controls met on the way are collected, and the
									// unit where the walk stops decides the role of those
									// controls. Each pass starts again at the input terminal and
									// collects only its own path.
									TerminalUnit actControlUnit;
									boolean moreTerminals;
									Object actObj = null; // just some object to keep compiler calm
									System.out.println("==================================");
									int caseCount = 0;
									do {
										moreTerminals = false;
										actControlUnit = (TerminalUnit)controlMap.get(new Integer(inputTerminalDescriptor.getUnitId()));
										foundControlRequests.clear();
										outputTerminalDescriptor = null;
										System.out.println(actControlUnit.getName());
										actObj = actControlUnit.getKind();
										Integer[] nextLevel;
										do {

											nextLevel = actControlUnit.getLinks();
											if (nextLevel.length > 0) {
												// At a branching unit, pollLink() takes one link off
												// the unit and moreTerminals makes the outer loop
												// run again.
												if (nextLevel.length > 1) {
													System.out.println("This entry has more than 1 next entry, consuming one!");
													actControlUnit = (TerminalUnit)controlMap.get(actControlUnit.pollLink());
													moreTerminals = true; // more terminals must be processed afterwards!
												}
												else {
													System.out.println("This entry has exactly 1 next entry!");
													// With a single link, the link is read without being
													// consumed, so it stays available for walks starting
													// from other input terminals.
													actControlUnit = (TerminalUnit)controlMap.get(nextLevel[0]);
												}
												System.out.println(actControlUnit.getName());
												actObj = actControlUnit.getKind();
												// Only feature units contribute controls; controls
												// of other unit kinds on the path are not collected.
												if (actObj instanceof FeatureUnitDescriptor) {
													FeatureUnitDescriptor featureUnitDescriptor = (FeatureUnitDescriptor)actObj;
													foundControlRequests.addAll(featureUnitDescriptor.getControlRequests());
												}
												// else: ignore possible controls that belong to other units!
											}
											else {
												System.out.println("This entry does not refer to a next entry.");
											}
										} while (nextLevel.length > 0);
										System.out.println("******************************");
										// The path counts as complete only if it ends on an output
										// terminal. Otherwise outputTerminalDescriptor stays null
										// and the collected controls go to otherControls below.
										if (actObj instanceof AudioOutputTerminalDescriptor) {
											outputTerminalDescriptor = (AudioOutputTerminalDescriptor)actObj;

											// read out clock source
											if (actObj instanceof AudioOutputTerminalDescriptor) {
												AudioOutputTerminalDescriptor terminalDescriptor = (AudioOutputTerminalDescriptor)actObj;
												if (terminalDescriptor.getInputIds().length > 0) {
													int actClockSource = terminalDescriptor.getInputIds()[0];
													if (clockSources.contains(actClockSource) == false) {
														// do not add one clock source ID more than once
														clockSources.add(actClockSource);
													}
												}
											}
										}
										// Controls are keyed by unique ID, so a control reached
										// from several input terminals is stored only once per
										// map.
										if (foundControlRequests.size() > 0) {
											if (outputTerminalDescriptor != null) {
												// A USB input terminal feeding a non-USB output
												// terminal gives play controls, and the reverse
												// gives record controls. USB-to-USB and
												// non-USB-to-non-USB paths fall to other.
												if (inputTerminalDescriptor.isUsbTerminal() == true && outputTerminalDescriptor.isUsbTerminal() == false) {
													System.out.println("Play feature controls found.");
													for (Iterator it2 = foundControlRequests.iterator(); it2.hasNext();) {
														FeatureUnitControlRequest featureUnitControlRequest = (FeatureUnitControlRequest)it2.next();
														System.out.println("Play control name="+featureUnitControlRequest.getName()+",unit ID="+featureUnitControlRequest.getUnitID());
														playControls.put(new Integer(featureUnitControlRequest.getUniqueID()), featureUnitControlRequest);
													}
												}
												else if (inputTerminalDescriptor.isUsbTerminal() == false && outputTerminalDescriptor.isUsbTerminal() == true) {
													System.out.println("Record feature controls found.");
													for (Iterator it2 = foundControlRequests.iterator(); it2.hasNext();) {
														FeatureUnitControlRequest featureUnitControlRequest = (FeatureUnitControlRequest)it2.next();
														System.out.println("Record control name="+featureUnitControlRequest.getName()+",unit ID="+featureUnitControlRequest.getUnitID());
														recordControls.put(new Integer(featureUnitControlRequest.getUniqueID()), featureUnitControlRequest);
													}
												}
												else {
													System.out.println("No clear roles found, assigning feature controls to other.");
													for (Iterator it2 = foundControlRequests.iterator(); it2.hasNext();) {
														FeatureUnitControlRequest featureUnitControlRequest = (FeatureUnitControlRequest)it2.next();
														System.out.println("Other control name="+featureUnitControlRequest.getName()+",unit ID="+featureUnitControlRequest.getUnitID());
														otherControls.put(new Integer(featureUnitControlRequest.getUniqueID()), featureUnitControlRequest);
													}
												}
											}
											else {
												System.out.println("Dead end found, assigning feature controls to other.");
												for (Iterator it2 = foundControlRequests.iterator(); it2.hasNext();) {
													FeatureUnitControlRequest featureUnitControlRequest = (FeatureUnitControlRequest)it2.next();
													System.out.println("Other control name="+featureUnitControlRequest.getName()+",unit ID="+featureUnitControlRequest.getUnitID());
													otherControls.put(new Integer(featureUnitControlRequest.getUniqueID()), featureUnitControlRequest);
												}
											}
										}
									} while (moreTerminals);
								}
							}
						}

						// delete from otherControl list everything from play- and recordControls
						for (Iterator it = playControls.keySet().iterator(); it.hasNext();) {
							// All three maps use getUniqueID() as key, so a control classified as
							// play or record on any path is dropped from other. This must run
							// after every input terminal has been walked.
							Object key = it.next();
							otherControls.remove(key);
						}
						for (Iterator it = recordControls.keySet().iterator(); it.hasNext();) {
							Object key = it.next();
							otherControls.remove(key);
						}

						clockChains = new HashMap/*<Integer, ArrayList>*/();

						// for all clock source IDs process the chain in its correct order
						for (Iterator it = clockSources.iterator(); it.hasNext();) {
							Object sourceObj = it.next();
							int actSourceId = ((Integer)sourceObj).intValue();
							if (actSourceId >= 0) {
								ArrayList chains = new ArrayList();
								Group group = new Group(actSourceId);
								AudioControlDescriptor actClockSourceControl = null;
								for (Iterator itControl = audioControlList.iterator(); itControl.hasNext();) {
									AudioControlDescriptor audioControlDescriptor = (AudioControlDescriptor)itControl.next();
									// Only the first descriptor with a matching clock ID starts
									// the chain. A source ID with no match gets no entry in
									// clockChains.
									if (audioControlDescriptor.getClockId() == actSourceId) {
										actClockSourceControl = audioControlDescriptor;
										break;
									}
								}
								// first search block with actSourceId i.e. clock source that indicates actual group (i.e. chain) start
								if (actClockSourceControl != null) {
									System.out.println("Clock source ID="+actSourceId+" start element found!");
									group.addFirst(actClockSourceControl); // add first element to group
									chains.add(group); // only one entry since we start here
									// clockChains holds the same list object that later passes
									// append to, so chains added below still appear under this
									// source ID.
									clockChains.put(new Integer(actSourceId), chains);
									boolean finished = false;
									int loopCount = 0;
									do {
										finished = true;
										// A pass sets finished to false whenever some chain's head
										// is not a 10-byte descriptor, and the walk stops once
										// every head is one. A head with no input IDs, or whose
										// input ID matches no clock ID, is never replaced, so such
										// a chain keeps the loop going until the 100-pass limit.
										for (int groupCount=0; groupCount<chains.size(); ++groupCount) {
											Group actGroup = (Group)chains.get(groupCount);
											AudioControlDescriptor actDescriptor = actGroup.getFirst();
											if (actDescriptor.getSize() != ClockSourceDescriptor.DESCRIPTOR_SIZE) { // only process if not clock source descriptor

												finished = false;
												// search next element
												int[] ids = actDescriptor.getInputIds();

												// The copy must be taken before the loop below
												// prepends to actGroup. Otherwise every copy would
												// also start with the first input's unit.
												Group newGroup = actGroup.copy(); // create group with clone of remaining items

												// A unit with several inputs fans out. The first
												// input extends the current chain, the last input
												// extends newGroup, and each middle input gets its
												// own copy of newGroup. Example: inputs [5, 6, 7]
												// give three chains, each with this unit second and
												// headed by the units with clock IDs 5, 6 and 7. New
												// chains are appended to chains and visited in the
												// same pass, because the loop bound reads
												// chains.size() again each time.
												for (int loopId=0; loopId<ids.length; ++loopId) {
													System.out.println("Next required clock source ID="+ids[loopId]);
													Group groupToUse;
													if (loopId == 0) {
														groupToUse = actGroup;
													}
													else if (loopId == ids.length-1) {
														groupToUse = newGroup;
														chains.add(newGroup);
													}
													else {
														// add new group after the actual group
														groupToUse = newGroup.copy(); // nested copy
														chains.add(groupToUse);
													}
													for (Iterator itControl = audioControlList.iterator(); itControl.hasNext();) {
														AudioControlDescriptor audioControlDescriptor = (AudioControlDescriptor)itControl.next();
														if (audioControlDescriptor.getClockId() == ids[loopId]) {
															groupToUse.addFirst(audioControlDescriptor);
															// now new group contains remaining, copied entries and first object
															break;
														}
													}
												}
											}
										}
										++loopCount;
										if (finished == true) {
											break;
										}
									} while (loopCount < 100); // limits the number of passes in case of cyclic references
									if (loopCount == 100) {
										System.err.println("Maxloop reached while parsing clock entities --> something is wrong!");
									}
								}
							}

						}

						System.out.println("Clock entity chain overview:");
						System.out.println("############################");
						for (Iterator it = clockChains.keySet().iterator(); it.hasNext();) {
							Object key = it.next();
							System.out.println("Clock source ID: "+key);
							System.out.println("$$$$$$$$$$$$$$$$");
							ArrayList chains = (ArrayList)clockChains.get(key);
							for (Iterator it2 = chains.iterator(); it2.hasNext();) {
								Group chain = (Group)it2.next();
								System.out.println("Next chain:");
								System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
								chain.rewind();
								AudioControlDescriptor audioControlDescriptor;
								while ((audioControlDescriptor = chain.next()) != null) {
									audioControlDescriptor.print();
								}
								System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
							}
						}
						System.out.println("############################");


						playbackStreams = new ArrayList();
						recordStreams = new ArrayList();
						// parse audio streaming descriptors
						boolean endpointFound = false; // indicates whether endpoint information of actual interface is present


						short parInterfaceNr = -1; // used for all set_interface requests
						short parAlternateSetNr = -1; // used for all set_interface requests

						boolean parIsRecord = false; // play or record configuration?
						short parBitsSlot = -1;
						short parBitsSample = -1;
						short parChannels = -1;
						int[] parFrequencies = null;

						short parEndpointAddress = -1;
						int parEndpointSize = -1;
						boolean parShortPacketsSupported = false;
						boolean parConfigureSamplingFrequency = false;

						// Streaming descriptors come as a flat sequence, and an
						// InterfaceDescriptor opens a new alternate setting. The values gathered
						// for the previous setting are emitted only if it had an AS endpoint
						// descriptor, so alternate settings without endpoints produce no stream.
						// Format values that the next alternate setting does not repeat carry over
						// from the previous one.
						for (Iterator it = usedConfig.getAudioStreamingInterfaces().iterator(); it.hasNext();) {
							Object obj = it.next();
							if (obj instanceof InterfaceDescriptor) {
								InterfaceDescriptor interfaceDescriptor = (InterfaceDescriptor)obj;
								// flush all current descriptor content 	
								System.out.println("New streaming interface - try to flush previous!");
								if (endpointFound == true) {
									StreamingControlRequest streamingControlRequest = new StreamingControlRequest(parIsRecord, parInterfaceNr, parAlternateSetNr, parBitsSlot,parBitsSample,parChannels, parFrequencies, parEndpointAddress, parEndpointSize, parShortPacketsSupported, parConfigureSamplingFrequency,null);
									streamingControlRequest.printSummary();
									// Reset so that the first EndpointDescriptor of the next
									// alternate setting is taken as the data endpoint.
									parEndpointAddress = -1;

									if (parIsRecord == true) {
										System.out.println("Add new record stream config!");
										recordStreams.add(streamingControlRequest);
									}
									else {
										System.out.println("Add new play stream config!");
										playbackStreams.add(streamingControlRequest);
									}
								}

								endpointFound = false;
								parInterfaceNr = interfaceDescriptor.getInterfaceNumber();
								parAlternateSetNr = interfaceDescriptor.getAlternateSetting();
							}
							else if (obj instanceof AudioInterfaceDescriptor) {
								System.out.println("AS Interface descriptor found");
								AudioInterfaceDescriptor audioInterfaceDescriptor = (AudioInterfaceDescriptor)obj;
								// The terminal link ID is looked up among the control descriptors.
								// A link to an output terminal means the stream leaves the device
								// toward the host, so it is a record stream. Any other match, or
								// no match, leaves it as playback.
								short pathId = audioInterfaceDescriptor.getTerminalId(); // determines recording or playing configuration
								parIsRecord = false; // reset value
								for (Iterator controlIt = audioControlList.iterator(); controlIt.hasNext();) {
									AudioControlDescriptor actDescriptor = (AudioControlDescriptor)controlIt.next();
									if (actDescriptor.getUnitId() == pathId) {
										if (actDescriptor instanceof AudioOutputTerminalDescriptor) {
											parIsRecord = true;
										}
									}
								}
							}
							else if (obj instanceof AudioFormatTypeIDescriptor) {
								System.out.println("AS Format type descriptor found");
								AudioFormatTypeIDescriptor audioFormatTypeIDescriptor = (AudioFormatTypeIDescriptor)obj;
								// Example: a subslot size of 3 bytes gives 24 bits per slot, while
								// the bit resolution may be lower, such as 20.
								parBitsSlot = (short)(8*audioFormatTypeIDescriptor.getSubslotSize());
								parBitsSample = (short)audioFormatTypeIDescriptor.getBitResolution();
								parChannels = (short)audioFormatTypeIDescriptor.getNrChannels();
								// For a continuous range, only the rates from the fixed
								// sampleRates table that fall inside it are offered.
								if (audioFormatTypeIDescriptor.getSamFreqType() == 0) { // continuous range of sample rates
									parFrequencies = getSampleRatesInRange(audioFormatTypeIDescriptor.getLowerSamFreq(), audioFormatTypeIDescriptor.getUpperSamFreq());
								}
								else { // discrete sample rates
									parFrequencies = audioFormatTypeIDescriptor.getSamFreqs();
								}
							}
							else if (obj instanceof EndpointDescriptor) {
								System.out.println("Endpoint descriptor found");
								EndpointDescriptor endpointDescriptor = (EndpointDescriptor)obj;
								// Only the first endpoint after each flush is used; later ones in
								// the same alternate setting are ignored.
								if (parEndpointAddress == -1) {
									parEndpointAddress = endpointDescriptor.getEndpointAddress();
									parEndpointSize = endpointDescriptor.getMaxPacketSize();
								}
								else {
									System.out.println("Ignoring additional endpoint descriptor (synch endpoint).");
								}
							}
							else if (obj instanceof AudioEndpointDescriptor) {
								AudioEndpointDescriptor audioEndpointDescriptor = (AudioEndpointDescriptor)obj;
								System.out.println("AS Endpoint descriptor found, attributes field="+audioEndpointDescriptor.getAttributes());
								// Example: attributes 0x81 mean short packets are not supported
								// and sampling frequency control is present; 0x00 means the
								// opposite for both.
								parShortPacketsSupported = (audioEndpointDescriptor.getAttributes() & 0x80) == 0x00; // MaxPacketsOnly value in Attributes
								parConfigureSamplingFrequency= (audioEndpointDescriptor.getAttributes() & 0x01) != 0x00; // sampling frequency control in Attributes
								endpointFound = true; // we have an endpoint descriptor now
							}
							else {
								System.out.println("Ignoring unknown descriptor " +obj);
							}
						}
						// The last alternate setting has no following InterfaceDescriptor to
						// trigger the flush, so it is emitted here.
						if (endpointFound == true) {
							// last element
							StreamingControlRequest streamingControlRequest = new StreamingControlRequest(parIsRecord, parInterfaceNr, parAlternateSetNr, parBitsSlot,parBitsSample,parChannels, parFrequencies, parEndpointAddress, parEndpointSize, parShortPacketsSupported, parConfigureSamplingFrequency,null);
							streamingControlRequest.printSummary();
							if (parIsRecord == true) {
								System.out.println("Add new record stream config!");
								recordStreams.add(streamingControlRequest);
							}
							else {
								System.out.println("Add new play stream config!");
								playbackStreams.add(streamingControlRequest);
							}
						}

						ArrayList/*<Integer> */detachableList = new ArrayList();
						// Interface numbers are taken from every InterfaceDescriptor, so an
						// interface with several alternate settings appears more than once.
						// Entries are not deduplicated.
						for (Iterator it = usedConfig.getSkippedDescriptors().iterator(); it.hasNext();) {
							Object obj = it.next();
							if (obj instanceof InterfaceDescriptor) {
								InterfaceDescriptor actDesc = (InterfaceDescriptor)obj;
								detachableList.add(new Integer(actDesc.getInterfaceNumber()));
							}
						}
						for (Iterator it = usedConfig.getAudioControlInterfaces().iterator(); it.hasNext();) {
							Object obj = it.next();
							if (obj instanceof InterfaceDescriptor) {
								InterfaceDescriptor actDesc = (InterfaceDescriptor)obj;
								detachableList.add(new Integer(actDesc.getInterfaceNumber()));
							}
						}
						for (Iterator it = usedConfig.getAudioStreamingInterfaces().iterator(); it.hasNext();) {
							Object obj = it.next();
							if (obj instanceof InterfaceDescriptor) {
								InterfaceDescriptor actDesc = (InterfaceDescriptor)obj;
								detachableList.add(new Integer(actDesc.getInterfaceNumber()));
							}
						}
						detachableInterfaces = (Integer[])detachableList.toArray(new Integer[0]);

						// add quirk streams
						addQuirkStreams(deviceDescriptor.getIdVendor(), deviceDescriptor.getIdProduct(), recordStreams, playbackStreams);
					}
					else {
						System.out.println("No audio control and streaming info found, this device is not a sound card!");
					}
				}
				else {
					System.out.println("Device class="+deviceDescriptor.getDeviceClass()+", subclass="+deviceDescriptor.getDeviceSubClass()+", protocol="+deviceDescriptor.getDeviceProtocol());
					System.out.println("This device is probably not a sound card!");
				}

			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Queries the control request's actual settings and adjusts its state.
		 * @param controlRequest the control request to be filled.
		 * @return true if operation was successful, false otherwise
		 */
		public boolean queryControl(FeatureUnitControlRequest controlRequest) {
			boolean ok = true;
			// query all kinds of information from the device
			System.out.println("Selector: "+controlRequest.getSelector());
			switch (controlRequest.getSelector()) {
			// One-byte controls are only queried for their current value; minimum, maximum and
			// resolution are left unchanged.
			case FeatureUnitControlRequest.FEATURE_UNIT_MUTE_CONTROL: case FeatureUnitControlRequest.FEATURE_UNIT_AUTOMATIC_GAIN_CONTROL: { // one byte controls
				final short length = 1;
				byte[] buffer = new byte[length];
				// standard response for one byte response data (request type 0xA1, GET_CUR)
				int resultCurrent = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_GET_CUR, (controlRequest.getSelector()<<8)&0xFF00 | (controlRequest.getChannel())&0xFF, (controlRequest.getUnitID()<<8)&0xFF00 | (controlRequest.getInterfaceNr())&0xFF, buffer, length, 500);
				if (resultCurrent < 0) {
					ok = false;
					System.out.println("Synchronous control transfer problem, status="+resultCurrent);
					controlRequest.setCurrent(0);
				}
				else {
					// A Java byte is signed, so a reply of 0xFF is stored as -1.
					int actVal = buffer[0];
					controlRequest.setCurrent(actVal);
				}
				break;
			}
			case FeatureUnitControlRequest.FEATURE_UNIT_VOLUME_CONTROL: { // two byte control
				final short length = 2;
				byte[] buffer = new byte[length];
				int resultCurrent = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_GET_CUR, (controlRequest.getSelector()<<8)&0xFF00 | (controlRequest.getChannel())&0xFF, (controlRequest.getUnitID()<<8)&0xFF00 | (controlRequest.getInterfaceNr())&0xFF, buffer, length, 500);
				if (resultCurrent < 0) {
					ok = false;
					System.out.println("Synchronous control transfer problem, status="+resultCurrent);
					controlRequest.setCurrent(0);
				}
				else {
					// The two-byte reply is little-endian and read as a signed 16-bit value.
					// Example: 0x00, 0x80 give 0x8000, which becomes -32768; 0xFF, 0xFF give -1;
					// 0x00, 0x01 give 256.
					int actVal = (buffer[1]<<8)&0xFF00;
					actVal |= buffer[0] & 0xFF;
					if (actVal > 0x7FFF) {
						actVal = -1*(0x8000-(actVal&0x7FFF));
					}
					controlRequest.setCurrent(actVal);
				}
				
				// The same buffer is reused for every request, and each reply is decoded before
				// the next transfer overwrites it. GET_MIN, GET_MAX and GET_RES fill the minimum,
				// maximum and resolution in turn.
				int resultMinimum = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_GET_MIN, (controlRequest.getSelector()<<8)&0xFF00 | (controlRequest.getChannel())&0xFF, (controlRequest.getUnitID()<<8)&0xFF00 | (controlRequest.getInterfaceNr())&0xFF, buffer, length, 500);
				// A failure sets ok to false, but the remaining requests still run. The failed
				// value gets the widest possible default.
				if (resultMinimum < 0) {
					ok = false;
					System.out.println("Synchronous control transfer problem, status="+resultMinimum);
					controlRequest.setMinimum(Short.MIN_VALUE);
				}
				else {
					int actVal = (buffer[1]<<8)&0xFF00;
					actVal |= buffer[0] & 0xFF;
					if (actVal > 0x7FFF) {
						actVal = -1*(0x8000-(actVal&0x7FFF));
					}
					controlRequest.setMinimum(actVal);
				}
				
				int resultMaximum = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_GET_MAX, (controlRequest.getSelector()<<8)&0xFF00 | (controlRequest.getChannel())&0xFF, (controlRequest.getUnitID()<<8)&0xFF00 | (controlRequest.getInterfaceNr())&0xFF, buffer, length, 500);
				if (resultMaximum < 0) {
					ok = false;
					System.out.println("Synchronous control transfer problem, status="+resultMaximum);
					controlRequest.setMaximum(Short.MAX_VALUE);
				}
				else {
					int actVal = (buffer[1]<<8)&0xFF00;
					actVal |= buffer[0] & 0xFF;
					if (actVal > 0x7FFF) {
						actVal = -1*(0x8000-(actVal&0x7FFF));
					}
					controlRequest.setMaximum(actVal);
				}
				
				int resultResolution = nativeInterface.syncControlTransfer(AbstractControlRequest.REQUEST_TYPE_GET_UNIT, AbstractControlRequest.REQUEST_CODE_V1_GET_RES, (controlRequest.getSelector()<<8)&0xFF00 | (controlRequest.getChannel())&0xFF, (controlRequest.getUnitID()<<8)&0xFF00 | (controlRequest.getInterfaceNr())&0xFF, buffer, length, 500);
				if (resultResolution < 0) {
					ok = false;
					System.out.println("Synchronous control transfer problem, status="+resultResolution);
					controlRequest.setResolution(1); // no overflow!
				}
				else {
					int actVal = (buffer[1]<<8)&0xFF00;
					actVal |= buffer[0] & 0xFF;
					if (actVal > 0x7FFF) {
						// Resolution drops the sign bit instead of negating, so 0x8001 gives 1.
						actVal = actVal & 0x7FFF;
					}
					controlRequest.setResolution(actVal);
				}
				break;
			}
			// Other selectors are left untouched, and the method still returns true for them.
			default: {
				System.out.println("Unsupported control!");
				break;
			}
			}
			controlRequest.printState();
			return ok;
		}

		/**
		 * Returns integer array that contains all sample rates between min and max rate
		 * @param minRate
		 * @param maxRate
		 * @return array with sample rates present between min rate and max rate including them (integer array)
		 */
		private static int[] getSampleRatesInRange(int minRate, int maxRate){
			// Keeps the ascending order of sampleRates. Example: 22050 to 48000 gives {24000,
			// 32000, 44100, 48000}. A range that contains no table rate, or a minRate above
			// maxRate, gives an empty array.
			ArrayList tempList = new ArrayList();
			for (int i=0; i<sampleRates.length; ++i) {
				int act = sampleRates[i];
				if (act >= minRate && act <= maxRate) {
					// store in tempList
					tempList.add(new Integer(act));
				}
			}
			// now generate other list
			int[] result = new int[tempList.size()];
			for (int i=0; i<result.length; ++i) {
				result[i] = ((Integer)tempList.get(i)).intValue();
			}
			return result;
		}

		/**
		 * @return true if device represents a sound card, false otherwise
		 */
		public boolean getIsSoundCard() {
			return isSoundCard;
		}

		/**
		 * @return device speed of used USB connection
		 */
		public int getDeviceSpeed() {
			return deviceSpeed;
		}

		/** 
		 * @return the configurationValue for the device
		 */
		public short getConfigurationValue() {
			return configurationValue;
		}

		/**
		 * Returns raw descriptors that were read from the USB device during initialisation.
		 * @return raw descriptors from USB device.
		 */
		public ArrayList/*<byte[]>*/ getRawDescriptors() {
			return rawDescriptors;
		}


		/**
		 * @return the HashMap with key Integer (unique controlID) and value FeatureUnitControlRequest carrying all record FeatureUnit controls of the device 
		 */
		public HashMap getRecordControls() {
			// Null until a parse finds a sound card. The field itself is returned, so changes made
			// by the caller affect the parser's state.
			return recordControls;
		}

		/**
		 * @return the HashMap with key Integer (unique controlID) and value FeatureUnitControlRequest carrying all play FeatureUnit controls of the device 
		 */
		public HashMap getPlayControls() {
			return playControls;
		}

		/**
		 * @return the HashMap with key Integer (unique controlID) and value FeatureUnitControlRequest carrying all FeatureUnit controls of the device that were not added to play- or record-control HashMap
		 */
		public HashMap getOtherControls() {
			return otherControls;
		}

		/**
		 * @return all detected StreamingControlRequests for the playback stream - there can be more than one such request!
		 */
		public ArrayList getPlaybackStreams() {
			// Null until a parse finds a sound card. For vendor 0x41E quirk devices this list is
			// empty.
			return playbackStreams;
		}

		/**
		 * @return all detected StreamingControlRequests for the record stream - there can be more than one such request!
		 */
		public ArrayList getRecordStreams() {
			return recordStreams;
		}
		
		/**
		 * @return array with Integer objects containing the interface numbers of all interfaces that might be detached in order to remove the driver usage of interfaces.
		 */
		public Integer[] getDetachableInterfaces() {
			return detachableInterfaces;
		}

		/**
		 * @return string representation of the manufacturer
		 */
		public String getManufacturerString() {
			// Returns an empty string until a device descriptor has been read.
			if (deviceDescriptor == null) {
				return "";
			}
			return deviceDescriptor.getString((short)0);
		}

		/**
		 * @return string representation of the product name
		 */
		public String getProductString() {
			if (deviceDescriptor == null) {
				return "";
			}
			return deviceDescriptor.getString((short)1);
		}

	/**
	 * Adds device specific streams.
	 * @param idVend
	 * @param idProd
	 * @param recordStreams
	 * @param playbackStreams
	 */
	private void addQuirkStreams(int idVend, int idProd, ArrayList recordStreams, ArrayList playbackStreams) {
		// For vendor 0x41E this clears recordControls, playControls and otherControls, so those
		// fields must already be set, as parse does once a sound card is found.

		// These streams are appended to whatever was parsed from the descriptors; they do not
		// replace it.
		if (idVend == 0x926 && idProd == 0x208) {
			recordStreams.add(new StreamingControlRequest(true, (short)1, (short)3, (short)24, (short)24, (short)2, new int[] {96000}, (short)0x85, 294, true, true,null));
			playbackStreams.add(new StreamingControlRequest(false, (short)1, (short)3, (short)24, (short)24, (short)2, new int[] {96000}, (short)0x06, 294, true, true,null));
		}

		// For these product IDs everything parsed above is discarded. The control maps are
		// emptied, playback stays empty, and four fixed record streams sharing one
		// EmuSampleRateSetter are installed, one per alternate setting and rate.
		if (idVend == 0x41e) {
			if (idProd == 0x3f02) {
				recordStreams.clear();
				playbackStreams.clear();
				recordControls.clear(); // all controls are dropped for this device
				playControls.clear();
				otherControls.clear();
				
				EmuSampleRateSetter sampleSetter = new EmuSampleRateSetter();
				
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)1, (short)24, (short)24, (short)2, new int[] {44100}, (short)0x82, 270, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)3, (short)24, (short)24, (short)2, new int[] {48000}, (short)0x82, 294, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)7, (short)24, (short)24, (short)2, new int[] {96000}, (short)0x82, 582, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)0xa, (short)24, (short)24, (short)2, new int[] {192000}, (short)0x82, 586, true, true, sampleSetter));
			}
			if (idProd == 0x3f04) {
				recordStreams.clear();
				playbackStreams.clear();
				recordControls.clear(); // all controls are dropped for this device
				playControls.clear();
				otherControls.clear();
				
				EmuSampleRateSetter sampleSetter = new EmuSampleRateSetter();
				
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)1, (short)24, (short)24, (short)2, new int[] {44100}, (short)0x82, 270, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)3, (short)24, (short)24, (short)2, new int[] {48000}, (short)0x82, 294, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)7, (short)24, (short)24, (short)2, new int[] {96000}, (short)0x82, 582, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)0xa, (short)24, (short)24, (short)2, new int[] {192000}, (short)0x82, 586, true, true, sampleSetter));
			}
			if (idProd == 0x3f19) {
				recordStreams.clear();
				playbackStreams.clear();
				recordControls.clear(); // all controls are dropped for this device
				playControls.clear();
				otherControls.clear();
				
				EmuSampleRateSetter sampleSetter = new EmuSampleRateSetter();
				
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)1, (short)24, (short)24, (short)2, new int[] {44100}, (short)0x82, 270, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)3, (short)24, (short)24, (short)2, new int[] {48000}, (short)0x82, 294, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)7, (short)24, (short)24, (short)2, new int[] {96000}, (short)0x82, 582, true, true, sampleSetter));
				recordStreams.add(new StreamingControlRequest(true, (short)2, (short)0xa, (short)24, (short)24, (short)2, new int[] {192000}, (short)0x82, 586, true, true, sampleSetter));
			}
		}
	}
}
