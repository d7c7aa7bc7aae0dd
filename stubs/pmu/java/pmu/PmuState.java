package pmu;

import java.util.ArrayList;
import java.util.List;

/**
 * The state a plain PMU stand-in keeps for one Marvel: one rack holding a SystemBox (box 0) with two
 * DualCPUModules and an IOBox (box 1) with one IORiser, an IP cable between them, one hard partition
 * with one sub partition, environment readings, attention indicators and cable LEDs. Handlers read
 * and change it under its lock. Numbers as on the wire (see SMLANProtocol.xsd and M-Defines.xml).
 */
public class PmuState {

	public static final int SYSTEM_BOX = 3;
	public static final int IO_BOX = 4;
	public static final int COMBO_BOX = 5;
	public static final int DUAL_CPU_MODULE = 6;
	public static final int IO_RISER = 7;

	/** 16: 8P backplane; 17: 2P. */
	public int backplaneType = 16;

	/** the stand-in's own address (PmuStandIn sets it) */
	public String agentAddress;
	public int agentPort = 161;
	public boolean alertSupport = true;
	/** Where alerts go (the address that subscribed, null if none) and its subscription id (0 if none). */
	public String alertSubscriber;
	public long alertSubscriptionId;

	/** The topology in the order the PMU walks it. */
	public final List<Entity> entities = new ArrayList<Entity>();
	public final List<Box> boxes = new ArrayList<Box>();
	public final List<int[]> ipCables = new ArrayList<int[]>(); // rack, box, direction, rack, box, direction
	public final List<int[]> ioCables = new ArrayList<int[]>(); // IO box rack, box, riser, system box rack, box, port
	/** the key switch: 0 normal, 1 service */
	public int switchPosition = 0;
	public final List<HardPartition> hardPartitions = new ArrayList<HardPartition>();
	public final List<SubPartition> subPartitions = new ArrayList<SubPartition>();
	/** what the Save* commands saved, one line each */
	public final List<String> saved = new ArrayList<String>();
	/** Inventory and the CDL: the PCI slots of the IO risers, the firmware modules, the CDL chunks (up to 32 bytes each). */
	public final List<PciSlot> slots = new ArrayList<PciSlot>();
	public final List<Firmware> firmware = new ArrayList<Firmware>();
	public final List<String> cdl = new ArrayList<String>();

	public static class PciSlot {
		public int rack, box, ioRiser, number, occupied, speed;
		public String card;

		PciSlot(int rack, int box, int ioRiser, int number, int occupied, int speed, String card) {
			this.rack = rack;
			this.box = box;
			this.ioRiser = ioRiser;
			this.number = number;
			this.occupied = occupied;
			this.speed = speed;
			this.card = card;
		}
	}

	/** A firmware module of a box (slot 255) or of the DualCPUModule in that slot. */
	public static class Firmware {
		public int rack, box, slot, number;
		public String version;

		Firmware(int rack, int box, int slot, int number, String version) {
			this.rack = rack;
			this.box = box;
			this.slot = slot;
			this.number = number;
			this.version = version;
		}
	}

	/** minutes: the entry's time in minutes after 2009-03-14 00:00 */
	public static class LogEntry {
		public int number, minutes, severity, eventCode;
		public String text;
	}

	public static class Entity {
		public final int type, rack, box, slot;
		public int frequency = 1600, busFrequency = 400, temperature = 41, fanSpeed = 1, voltageCore = 1200, voltage12 = 12000;

		Entity(int type, int rack, int box, int slot) {
			this.type = type;
			this.rack = rack;
			this.box = box;
			this.slot = slot;
		}
	}

	public static class Box {
		public final Entity entity;
		public String serialNumber, partNumber;
		public int moduleSlots, memorySize, ioRiserSlots, pciSlots;
		public int attentionIndicator, ipCableLED, ioCableLED, intrusion;
		/** the OCP display's text; the test firmware loaded (null if none) */
		public String ocpText = "", testFirmware;
		public final List<int[]> powerSupplies = new ArrayList<int[]>(); // number, state, watts
		public final List<int[]> powerInterfaces = new ArrayList<int[]>();
		/** the box's log, oldest first; entry numbers go on from 65535 to 0 */
		public final List<LogEntry> log = new ArrayList<LogEntry>();

		Box(Entity entity) {
			this.entity = entity;
		}
	}

	public static class HardPartition {
		public int number, maximumCPUs, subPartitionType, striping, state;
		public String name;
		/** what the Assign* commands gave the partition: logical CPUs, memory (MB), the IO port's id */
		public int logicalCPUs, memory;
		public String ioPort;
	}

	public static class SubPartition {
		public int hardPartitionNumber, number, state;
		public String name;
	}

	public PmuState() {
		Box sb = addBox(SYSTEM_BOX, 0, 0);
		sb.serialNumber = "SB0000000001";
		sb.partNumber = "A1234-60001";
		sb.moduleSlots = 4;
		sb.memorySize = 64;
		sb.powerSupplies.add(new int[] {0, 0, 1200});
		sb.powerSupplies.add(new int[] {1, 0, 1200});
		sb.powerInterfaces.add(new int[] {0, 0, 2400});
		entities.add(new Entity(DUAL_CPU_MODULE, 0, 0, 0));
		entities.add(new Entity(DUAL_CPU_MODULE, 0, 0, 1));
		Box ib = addBox(IO_BOX, 0, 1);
		ib.serialNumber = "IB0000000001";
		ib.partNumber = "A1234-60002";
		ib.ioRiserSlots = 2;
		ib.pciSlots = 12;
		ib.entity.temperature = 33;
		ib.powerSupplies.add(new int[] {0, 0, 600});
		entities.add(new Entity(IO_RISER, 0, 1, 0));
		ipCables.add(new int[] {0, 0, 1, 0, 1, 0});
		ioCables.add(new int[] {0, 1, 0, 0, 0, 2});
		slots.add(new PciSlot(0, 1, 0, 0, 1, 66, "FC adapter"));
		slots.add(new PciSlot(0, 1, 0, 1, 0, 66, "empty"));
		slots.add(new PciSlot(0, 1, 0, 2, 1, 133, "LAN adapter"));
		firmware.add(new Firmware(0, 0, 255, 0, "PMU 2.1.0"));
		firmware.add(new Firmware(0, 0, 255, 1, "BIOS 1.4"));
		firmware.add(new Firmware(0, 1, 255, 0, "IOFW 3.2"));
		firmware.add(new Firmware(0, 0, 0, 0, "DMFW 1.1"));
		firmware.add(new Firmware(0, 0, 1, 0, "DMFW 1.2"));
		// the system box's log has wrapped: 65534, 65535, 0; the IO box's log is empty
		addLogEntry(sb, 65534, 1, 100, "PMU started");
		addLogEntry(sb, -1, 2, 200, "Fan speed changed");
		addLogEntry(sb, -1, 1, 300, "Partition hp0 on");
		cdl.add("CDL chunk one of SB0000000001");
		cdl.add("CDL chunk two, the last one");
		HardPartition hp = new HardPartition();
		hp.number = 0;
		hp.name = "hp0";
		hp.maximumCPUs = 4;
		hp.subPartitionType = 1;
		hp.state = 1;
		hardPartitions.add(hp);
		SubPartition sp = new SubPartition();
		sp.hardPartitionNumber = 0;
		sp.number = 0;
		sp.name = "sp0";
		sp.state = 1;
		subPartitions.add(sp);
	}

	private Box addBox(int type, int rack, int box) {
		Entity e = new Entity(type, rack, box, 0);
		entities.add(e);
		Box b = new Box(e);
		boxes.add(b);
		return b;
	}

	/** Appends an entry 7 minutes after the last one (08:00 for the first), numbered first or after the last. */
	public void addLogEntry(Box b, int first, int severity, int eventCode, String text) {
		LogEntry e = new LogEntry();
		LogEntry last = b.log.isEmpty() ? null : b.log.get(b.log.size() - 1);
		e.number = last == null ? first : (last.number + 1) & 0xFFFF;
		e.minutes = last == null ? 480 : last.minutes + 7;
		e.severity = severity;
		e.eventCode = eventCode;
		e.text = text;
		b.log.add(e);
	}

	public Box box(int rack, int box) {
		for (Box b : boxes)
			if (b.entity.rack == rack && b.entity.box == box)
				return b;
		return null;
	}

	/** The entity the readings of (rack, box, slot) belong to; 255 = all. */
	public Entity entity(int rack, int box, int slot) {
		if (rack == 255 || box == 255)
			return boxes.get(0).entity;
		for (Entity e : entities)
			if (e.rack == rack && e.box == box && (slot == 255 ? e.type <= COMBO_BOX : e.slot == slot && e.type > COMBO_BOX))
				return e;
		return null;
	}
}
