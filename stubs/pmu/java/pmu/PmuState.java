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

	public String agentAddress = "10.231.0.2";
	public int agentPort = 161;
	public boolean alertSupport = true;

	/** The topology in the order the PMU walks it. */
	public final List<Entity> entities = new ArrayList<Entity>();
	public final List<Box> boxes = new ArrayList<Box>();
	public final List<int[]> ipCables = new ArrayList<int[]>(); // rack, box, direction, rack, box, direction
	public final List<HardPartition> hardPartitions = new ArrayList<HardPartition>();
	public final List<SubPartition> subPartitions = new ArrayList<SubPartition>();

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
		public final List<int[]> powerSupplies = new ArrayList<int[]>(); // number, state, watts
		public final List<int[]> powerInterfaces = new ArrayList<int[]>();

		Box(Entity entity) {
			this.entity = entity;
		}
	}

	public static class HardPartition {
		public int number, maximumCPUs, subPartitionType, striping, state;
		public String name;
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
