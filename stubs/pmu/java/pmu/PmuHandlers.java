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

	private Reply intrusions(Map<String, String> r) {
		PmuState.Box b = m_state.box(number(r, "Rack"), number(r, "Box"));
		if (b == null)
			return new Reply(NO_SUCH_BOX);
		return new Reply(OK).field("Intrusion", b.intrusion);
	}
}
