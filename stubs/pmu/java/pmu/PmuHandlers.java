package pmu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The requests a plain PMU stand-in answers, one handler per request packet of SMLANProtocol.xsd.
 * A handler reads the request's fields by name and gives the status and the fields of the response
 * after its Header, in schema order. A packet without a handler is answered with status 0005.
 */
public class PmuHandlers {

	static final String OK = "0000";
	static final String TOPOLOGY_END = "3003";
	static final String NO_SUCH_BOX = "1002";
	static final String NO_SUCH_MODULE = "1003";
	static final String NO_SUCH_PARTITION = "2001";
	static final String PARTITION_EXISTS = "2002";
	static final String PARTITION_ACTIVE = "2003";
	static final String NO_TEST_FIRMWARE = "6001";
	static final String LOG_EMPTY = "B004";
	static final String NO_ENTRY = "B009";
	static final String ALREADY_SUBSCRIBED = "B00D";
	static final String NO_SUCH_SUBSCRIPTION = "B00E";

	interface Handler {
		Reply handle(Map<String, String> request);
	}

	/** Status and response fields (XML, no root). */
	static class Reply {
		final String status;
		final StringBuilder body = new StringBuilder();

		Reply(String status) {
			this.status = status;
		}

		Reply field(String name, Object value) {
			body.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
			return this;
		}

		Reply open(String name) {
			body.append('<').append(name).append('>');
			return this;
		}

		Reply close(String name) {
			body.append("</").append(name).append('>');
			return this;
		}
	}

	private final PmuState m_state;

	private final Map<String, Handler> m_handlers = new HashMap<String, Handler>();

	public PmuHandlers(PmuState state) {
		m_state = state;
		m_handlers.put("GetTopology", this::topology);
		m_handlers.put("GetBackplane", r -> new Reply(OK).field("BackplaneType", m_state.backplaneType));
		m_handlers.put("GetIPConnections", this::ipConnections);
		m_handlers.put("GetPartitioning", this::partitioning);
		m_handlers.put("GetPMUAgentAddress", r -> new Reply(OK)
				.field("AgentAddress", com.hp.asd.mpmu.server.smlanlib.EntryGenerator.encodeIpAddress(m_state.agentAddress))
				.field("AgentPort", m_state.agentPort));
		m_handlers.put("GetAlertSupport", r -> new Reply(OK).field("AlertSupport", m_state.alertSupport ? 1 : 0));
		m_handlers.put("GetSystemBoxConfiguration", r -> boxConfiguration(r, PmuState.SYSTEM_BOX));
		m_handlers.put("GetComboBoxConfiguration", r -> boxConfiguration(r, PmuState.COMBO_BOX));
		m_handlers.put("GetIOBoxConfiguration", r -> boxConfiguration(r, PmuState.IO_BOX));
		m_handlers.put("GetSystemPowerSupplies", r -> powerUnits(r, false));
		m_handlers.put("GetInternalPowerSupplies", r -> powerUnits(r, false));
		m_handlers.put("GetSystemPowerInterfaces", r -> powerUnits(r, true));
		m_handlers.put("GetFrequency", this::frequency);
		m_handlers.put("GetEnvironment", this::environment);
		m_handlers.put("GetAttentionIndicators", this::attentionIndicators);
		m_handlers.put("GetIntrusions", this::intrusions);
		m_handlers.put("AlertsOn", this::alertsOn);
		m_handlers.put("AlertsRenew", this::alertsRenew);
		m_handlers.put("GetCabling", this::cabling);
		m_handlers.put("GetSwitch", r -> new Reply(OK).field("Position", m_state.switchPosition));
		for (String c : COMMANDS)
			m_handlers.put(c, r -> command(c, r));
		m_handlers.put("GetPCISlotInfo", this::pciSlotInfo);
		m_handlers.put("GetFirmwareVersions", this::firmwareVersions);
		m_handlers.put("GetFRUs", this::frus);
		m_handlers.put("GetLogEntries", this::logEntries);
		m_handlers.put("SaveCDL", this::cdl);
	}

	/** @return the reply, or null if the packet has no handler */
	public Reply handle(String packet, Map<String, String> request) {
		Handler h = m_handlers.get(packet);
		if (h == null)
			return null;
		synchronized (m_state) {
			return h.handle(request);
		}
	}

	private static int number(Map<String, String> request, String name) {
		return Integer.parseInt(request.get(name));
	}

	/** Handle 0 asks for the first entity, handle n for entity n+1 (handles count from 1). */
	private Reply topology(Map<String, String> r) {
		int handle = number(r, "EntityHandle");
		if (handle >= m_state.entities.size())
			return new Reply(TOPOLOGY_END);
		PmuState.Entity e = m_state.entities.get(handle);
		return new Reply(OK).field("EntityHandle", handle + 1).field("ComponentType", e.type)
				.field("Rack", e.rack).field("Box", e.box).field("Slot", e.slot);
	}

	private Reply ipConnections(Map<String, String> r) {
		Reply reply = new Reply(OK).field("CableCount", m_state.ipCables.size());
		for (int[] c : m_state.ipCables)
			reply.open("Cable").field("FirstRack", c[0]).field("FirstBox", c[1]).field("FirstPortDirection", c[2])
					.field("SecondRack", c[3]).field("SecondBox", c[4]).field("SecondPortDirection", c[5]).close("Cable");
		return reply;
	}

	private Reply partitioning(Map<String, String> r) {
		Reply reply = new Reply(OK).field("HardPartitionCount", m_state.hardPartitions.size());
		for (PmuState.HardPartition h : m_state.hardPartitions)
			reply.open("HardPartition").field("HardPartitionNumber", h.number).field("MaximumCPUs", h.maximumCPUs)
					.field("SubPartitionType", h.subPartitionType).field("Striping", h.striping).field("State", h.state)
					.field("Name", h.name).close("HardPartition");
		reply.field("SubPartitionCount", m_state.subPartitions.size());
		for (PmuState.SubPartition s : m_state.subPartitions)
			reply.open("SubPartition").field("HardPartitionNumber", s.hardPartitionNumber)
					.field("SubPartitionNumber", s.number).field("State", s.state).field("Name", s.name)
					.close("SubPartition");
		return reply;
	}

	private Reply boxConfiguration(Map<String, String> r, int type) {
		PmuState.Box b = m_state.box(number(r, "Rack"), number(r, "Box"));
		// on a 2P backplane the system box is the combo box
		boolean combo = type == PmuState.COMBO_BOX && m_state.backplaneType == 17;
		if (b == null || b.entity.type != type && !(combo && b.entity.type == PmuState.SYSTEM_BOX))
			return new Reply(NO_SUCH_BOX);
		Reply reply = new Reply(OK).field("SerialNumber", b.serialNumber).field("PartNumber", b.partNumber);
		if (type == PmuState.IO_BOX)
			return reply.field("IORiserSlots", b.ioRiserSlots).field("PCISlots", b.pciSlots);
		return reply.field("ModuleSlots", b.moduleSlots).field("MemorySize", b.memorySize);
	}

	private Reply powerUnits(Map<String, String> r, boolean interfaces) {
		PmuState.Box b = m_state.box(number(r, "Rack"), number(r, "Box"));
		if (b == null)
			return new Reply(NO_SUCH_BOX);
		List<int[]> units = interfaces ? b.powerInterfaces : b.powerSupplies;
		Reply reply = new Reply(OK).field("UnitCount", units.size());
		for (int[] u : units)
			reply.open("Unit").field("Number", u[0]).field("State", u[1]).field("Watts", u[2]).close("Unit");
		return reply;
	}

	private Reply frequency(Map<String, String> r) {
		PmuState.Entity e = m_state.entity(number(r, "Rack"), number(r, "Box"), number(r, "Slot"));
		if (e == null || e.type != PmuState.DUAL_CPU_MODULE)
			return new Reply(NO_SUCH_MODULE);
		return new Reply(OK).field("Frequency", e.frequency).field("BusFrequency", e.busFrequency);
	}

	private Reply environment(Map<String, String> r) {
		PmuState.Entity e = m_state.entity(number(r, "Rack"), number(r, "Box"), number(r, "Slot"));
		if (e == null)
			return new Reply(NO_SUCH_BOX);
		return new Reply(OK).field("Temperature", e.temperature).field("FanSpeed", e.fanSpeed)
				.field("VoltageCore", e.voltageCore).field("Voltage12", e.voltage12);
	}

	private Reply attentionIndicators(Map<String, String> r) {
		PmuState.Box b = m_state.box(number(r, "Rack"), number(r, "Box"));
		if (b == null)
			return new Reply(NO_SUCH_BOX);
		return new Reply(OK).field("AttentionIndicator", b.attentionIndicator).field("IPCableLED", b.ipCableLED)
				.field("IOCableLED", b.ioCableLED);
	}

	/** The IP cables (Type 0), then the IO cables (Type 1). */
	private Reply cabling(Map<String, String> r) {
		Reply reply = new Reply(OK).field("CablingCount", m_state.ipCables.size() + m_state.ioCables.size());
		for (int type = 0; type < 2; type++)
			for (int[] c : type == 0 ? m_state.ipCables : m_state.ioCables)
				reply.open("Cable").field("Type", type).field("FirstRack", c[0]).field("FirstBox", c[1]).field("FirstPort", c[2])
						.field("SecondRack", c[3]).field("SecondBox", c[4]).field("SecondPort", c[5]).close("Cable");
		return reply;
	}

	/** Alerts go to the address that subscribed; the one already subscribed gets its SID with B00D. */
	private Reply alertsOn(Map<String, String> r) {
		String from = com.hp.asd.mpmu.server.smlanlib.EntryGenerator.decodeHexIpAddress(r.get("SourceIP"));
		if (from.equals(m_state.alertSubscriber))
			return new Reply(ALREADY_SUBSCRIBED).field("SID", m_state.alertSubscriptionId);
		m_state.alertSubscriber = from;
		m_state.alertSubscriptionId++;
		return new Reply(OK).field("SID", m_state.alertSubscriptionId);
	}

	private Reply alertsRenew(Map<String, String> r) {
		if (m_state.alertSubscriber == null || Long.parseLong(r.get("SID")) != m_state.alertSubscriptionId)
			return new Reply(NO_SUCH_SUBSCRIPTION);
		return new Reply(OK).field("SID", m_state.alertSubscriptionId);
	}

	/** The PCI slots of the IO riser in Slot, of every riser of the box if 255. */
	private Reply pciSlotInfo(Map<String, String> r) {
		int rack = number(r, "Rack"), box = number(r, "Box"), riser = number(r, "Slot");
		if (m_state.box(rack, box) == null)
			return new Reply(NO_SUCH_BOX);
		Reply slots = new Reply(OK);
		int count = 0;
		for (PmuState.PciSlot s : m_state.slots)
			if (s.rack == rack && s.box == box && (riser == 255 || s.ioRiser == riser)) {
				slots.open("PCISlot").field("IORiser", s.ioRiser).field("Number", s.number)
						.field("Occupied", s.occupied).field("Speed", s.speed).field("Card", s.card).close("PCISlot");
				count++;
			}
		return counted("SlotCount", count, slots);
	}

	/** The firmware modules of the box (Slot 255) or of the module in Slot. */
	private Reply firmwareVersions(Map<String, String> r) {
		int rack = number(r, "Rack"), box = number(r, "Box"), slot = number(r, "Slot");
		Reply modules = new Reply(OK);
		int count = 0;
		for (PmuState.Firmware f : m_state.firmware)
			if (f.rack == rack && f.box == box && f.slot == slot) {
				modules.open("FirmwareModule").field("Number", f.number).field("Version", f.version).close("FirmwareModule");
				count++;
			}
		if (count == 0)
			return new Reply(slot == 255 ? NO_SUCH_BOX : NO_SUCH_MODULE);
		return counted("ModuleCount", count, modules);
	}

	/** The boxes as FRUs: the one asked for, every box if Box is 255. */
	private Reply frus(Map<String, String> r) {
		int rack = number(r, "Rack"), box = number(r, "Box");
		Reply frus = new Reply(OK);
		int count = 0;
		for (PmuState.Box b : m_state.boxes)
			if (box == 255 || b.entity.rack == rack && b.entity.box == box) {
				frus.open("FRU").field("Rack", b.entity.rack).field("Box", b.entity.box).field("Slot", 255)
						.field("Type", b.entity.type).field("SerialNumber", b.serialNumber).field("PartNumber", b.partNumber)
						.close("FRU");
				count++;
			}
		if (count == 0)
			return new Reply(NO_SUCH_BOX);
		return counted("FRUCount", count, frus);
	}

	/** A list reply: its count field, then the items. */
	private static Reply counted(String countName, int count, Reply items) {
		Reply reply = new Reply(OK).field(countName, count);
		reply.body.append(items.body);
		return reply;
	}

	/** Counter 1: the range of entry numbers and the newest entry's time (B004 if empty); else the entry (B009 if none). */
	private Reply logEntries(Map<String, String> r) {
		PmuState.Box b = m_state.box(number(r, "Rack"), number(r, "Box"));
		if (b == null)
			return new Reply(NO_SUCH_BOX);
		if (b.log.isEmpty())
			return new Reply(LOG_EMPTY);
		PmuState.LogEntry e = b.log.get(b.log.size() - 1);
		boolean counter = number(r, "Counter") == 1;
		if (!counter) {
			e = null;
			for (PmuState.LogEntry x : b.log)
				if (x.number == Long.parseLong(r.get("EntryNumber")))
					e = x;
			if (e == null)
				return new Reply(NO_ENTRY);
		}
		return new Reply(OK).field("EntryFormat", counter ? 0 : 1).field("LowestEntryNumber", b.log.get(0).number)
				.field("HighestEntryNumber", b.log.get(b.log.size() - 1).number).field("EntryNumber", e.number)
				.field("Year", 9).field("Month", 3).field("Day", 14 + e.minutes / 1440).field("Hours", e.minutes % 1440 / 60)
				.field("Minutes", e.minutes % 60).field("Seconds", 0).field("Severity", e.severity)
				.field("EventCode", e.eventCode).field("Text", e.text);
	}

	/**
	 * EntityHandle n asks for CDL chunk n (the reply's EntityHandle is n+1); past the last chunk it is 0, and the
	 * PMU logs that its CDL was read in the system box's log.
	 */
	private Reply cdl(Map<String, String> r) {
		int n = number(r, "EntityHandle");
		byte[] data = new byte[32];
		if (n >= m_state.cdl.size()) {
			m_state.addLogEntry(m_state.boxes.get(0), 0, 1, 900, "CDL read");
			return new Reply(OK).field("EntityHandle", 0).field("Length", 0).field("Data", hex(data));
		}
		byte[] chunk = m_state.cdl.get(n).getBytes();
		System.arraycopy(chunk, 0, data, 0, chunk.length);
		return new Reply(OK).field("EntityHandle", n + 1).field("Length", chunk.length).field("Data", hex(data));
	}

	private static String hex(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (byte b : data)
			s.append(String.format("%02X", b));
		return s.toString();
	}

	private Reply intrusions(Map<String, String> r) {
		PmuState.Box b = m_state.box(number(r, "Rack"), number(r, "Box"));
		if (b == null)
			return new Reply(NO_SUCH_BOX);
		return new Reply(OK).field("Intrusion", b.intrusion);
	}

	static final String[] COMMANDS = {"SetFanSpeed", "SetVoltages", "SetFrequency", "SetOCPDisplay",
			"TurnOnAttentionIndicator", "TurnOffAttentionIndicator", "TurnOnIPCableLEDs", "TurnOffIPCableLEDs",
			"TurnOnIOCableLEDs", "TurnOffIOCableLEDs", "TurnOnAllCableLEDs", "TurnOffAllCableLEDs", "ReconfigureCabling",
			"UpgradeFirmware", "LoadTestFirmware", "DisableTestFirmware", "CreateHardPartition", "CreateSubPartition",
			"DestroyHardPartition", "DestroySubPartition", "SetHardPartitionAttributes", "AssignLogicalCPUs", "AssignMemory",
			"AssignIOPort", "PowerOnHardPartition", "PowerOffHardPartition", "ResetHardPartition", "StartSubPartition",
			"HaltOnSubPartition", "HaltOffSubPartition", "SaveHardPartitionAssignments", "SaveAllHardPartitionAssignments",
			"SaveEntirePartitionDatabase"};

	/**
	 * A command: changes the state of its destination (Rack/Box/Slot or HardPartitionNumber/SubPartitionNumber,
	 * 255 = not given) and answers with the header alone, or with the status it refuses with.
	 */
	private Reply command(String packet, Map<String, String> r) {
		boolean on = packet.startsWith("TurnOn");
		PmuState.Entity e = r.containsKey("Slot") ? m_state.entity(number(r, "Rack"), number(r, "Box"), number(r, "Slot")) : null;
		PmuState.Box b = r.containsKey("Box") ? m_state.box(number(r, "Rack"), number(r, "Box")) : null;
		int hn = r.containsKey("HardPartitionNumber") ? number(r, "HardPartitionNumber") : 255;
		int sn = r.containsKey("SubPartitionNumber") ? number(r, "SubPartitionNumber") : 255;
		PmuState.HardPartition h = null;
		PmuState.SubPartition sp = null;
		for (PmuState.HardPartition x : m_state.hardPartitions)
			if (x.number == hn)
				h = x;
		for (PmuState.SubPartition x : m_state.subPartitions)
			if (x.hardPartitionNumber == hn && x.number == sn)
				sp = x;
		if (r.containsKey("Slot") && e == null || packet.contains("Indicator") && b == null)
			return new Reply(NO_SUCH_BOX);
		if (hn != 255 && h == null || sn != 255 && sp == null)
			return new Reply(NO_SUCH_PARTITION);
		switch (packet) {
		case "SetFanSpeed": e.fanSpeed = number(r, "FanSpeedLevel"); break;
		case "SetVoltages": e.voltageCore = number(r, "CPUVoltage"); break;
		case "SetFrequency": e.frequency = number(r, "CPUFrequency"); break;
		case "SetOCPDisplay": m_state.box(e.rack, e.box).ocpText = r.get("OCPText"); break;
		case "TurnOnAttentionIndicator": case "TurnOffAttentionIndicator": b.attentionIndicator = on ? 1 : 0; break;
		case "TurnOnIPCableLEDs": case "TurnOffIPCableLEDs": case "TurnOnIOCableLEDs": case "TurnOffIOCableLEDs":
		case "TurnOnAllCableLEDs": case "TurnOffAllCableLEDs":
			PmuState.Box end = r.containsKey("EndBox") ? m_state.box(number(r, "EndRack"), number(r, "EndBox")) : null;
			for (PmuState.Box x : m_state.boxes)
				if (packet.contains("All") || x == b || x == end) {
					if (!packet.contains("IO"))
						x.ipCableLED = on ? 1 : 0;
					if (!packet.contains("IP"))
						x.ioCableLED = on ? 1 : 0;
				}
			break;
		case "ReconfigureCabling": // the IP cables turn round
			for (int[] c : m_state.ipCables) {
				c[2] ^= 1;
				c[5] ^= 1;
			}
			break;
		case "UpgradeFirmware":
			for (PmuState.Firmware f : m_state.firmware)
				if (f.rack == e.rack && f.box == e.box && f.slot == (e.type > PmuState.COMBO_BOX ? e.slot : 255))
					f.version = r.get("ModuleFileName").substring(0, Math.min(12, r.get("ModuleFileName").length()));
			break;
		case "LoadTestFirmware": m_state.box(e.rack, e.box).testFirmware = r.get("ModuleFileName"); break;
		case "DisableTestFirmware":
			if (m_state.box(e.rack, e.box).testFirmware == null)
				return new Reply(NO_TEST_FIRMWARE);
			m_state.box(e.rack, e.box).testFirmware = null;
			break;
		case "CreateHardPartition":
			h = new PmuState.HardPartition();
			for (PmuState.HardPartition x : m_state.hardPartitions) {
				if (x.name.equals(r.get("PartitionName")))
					return new Reply(PARTITION_EXISTS);
				h.number = Math.max(h.number, x.number + 1);
			}
			h.name = r.get("PartitionName");
			m_state.hardPartitions.add(h);
			// fall through: its attributes
		case "SetHardPartitionAttributes":
			h.maximumCPUs = number(r, "MaximumCPUs");
			h.subPartitionType = number(r, "SubPartitionType");
			h.striping = number(r, "Striping");
			break;
		case "CreateSubPartition":
			sp = new PmuState.SubPartition();
			sp.hardPartitionNumber = hn;
			for (PmuState.SubPartition x : m_state.subPartitions)
				if (x.hardPartitionNumber == hn)
					sp.number = Math.max(sp.number, x.number + 1);
			sp.name = r.get("PartitionName");
			m_state.subPartitions.add(sp);
			break;
		case "DestroyHardPartition":
			if (h.state != 0)
				return new Reply(PARTITION_ACTIVE);
			m_state.hardPartitions.remove(h);
			m_state.subPartitions.removeIf(x -> x.hardPartitionNumber == hn);
			break;
		case "DestroySubPartition":
			if (sp.state != 0)
				return new Reply(PARTITION_ACTIVE);
			m_state.subPartitions.remove(sp);
			break;
		case "AssignLogicalCPUs": h.logicalCPUs += number(r, "LogicalCPUCount"); break;
		case "AssignMemory": h.memory = number(r, "Size"); break;
		case "AssignIOPort": h.ioPort = r.get("LogicalCPU"); break;
		case "PowerOnHardPartition": case "ResetHardPartition": h.state = 1; break;
		case "PowerOffHardPartition": h.state = 0; break;
		case "StartSubPartition": case "HaltOffSubPartition": sp.state = 1; break;
		case "HaltOnSubPartition": sp.state = 0; break;
		default: m_state.saved.add(packet + " " + hn); // Save*
		}
		return new Reply(OK);
	}
}
