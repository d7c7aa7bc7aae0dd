package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.Priority;
import com.hp.asd.mpmu.event.XmlDataItem;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.lib.TimerTask;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;

/**
 * Moves commands from the active queue to the instruments and tracks each one in m_activeCmdTable
 * until a response, a timeout or a send failure finishes it. Finished commands go to the ready
 * queue, and commands that are to be sent again go back to the active queue.
 */
public class CoreService extends RunnableObject
{
    private Queue          m_inCmdQueue      = null; // input queue filling with commands from the Java-Process
    private Queue          m_activeCmdQueue  = new Queue(); // output queue filling with commands ready to send to the Marvel Instrument
    private Queue          m_readyCmdQueue   = null; // queue of command for the Java-Process
    private NetworkService m_ns              = null;   
    /**
     * An entry exists only while its command is waiting. Whichever of findCmdWithLock, the timer
     * task or the send-failure path removes the entry owns the command from then on.
     */
    private Hashtable      m_activeCmdTable  = new Hashtable(4096); // commands waiting on response from the instrument

    /**
     * constructs the shared instances of <code>CoreService</code>
     * 
     * @param inCmdQueue
     *            an <code>Queue</code> object the commands from the java-process
     * @param readyCmdQueue
     *            an <code>Queue</code> object the commands to the java-process
     * @param ns
     *            an <code>NetworkService</code> object for sending commands to the marvel instruments
     */
    public CoreService(Queue inCmdQueue, Queue readyCmdQueue, NetworkService ns)
    {
        setProcessName("CoreService");
        m_inCmdQueue = inCmdQueue;
        m_readyCmdQueue = readyCmdQueue;
        m_ns = ns;
    }

    /**
     * searches the commandTable. If a command is not in the commandtable then it returns null. Also checks that specified responseCode equals to
     * cmd's responsecode and specified ip address equals to cmd's ip address. If command was found and checkpoints are ok, the corresponding entry will be
     * removed from commandTable and returned. Important: call always "unLockCmd()" to release the command!
     * 
     * @param identifier
     *            the unique identifier of the wanted command
     * @param responseCode
     *            the required responseCode
     * @param ip
     *            the ip address the command is or was sent to
     * @return the specified command or null
     */
    public SimpleCommand findCmdWithLock(String identifier, String responseCode, String ip)
    {
        Precondition.check(identifier != null, "Non-null Identifier");
        Precondition.check(responseCode != null, "Non-null responseCode");
        Precondition.check(ip != null, "Non-null ip");

        // The entry is removed only under the lock below and only once the checks pass, so the
        // timer task or the send-failure path keeps it while it is checked here.
        SimpleCommand cmd = (SimpleCommand) m_activeCmdTable.get(identifier);

        // command not in the commandtable
        if (cmd == null) return null;

        // This is the same lock the timer task and the send-failure path take, so a response check
        // and a timeout never handle the same command at once.
        synchronized (cmd)
        {
            if (!cmd.checkResponseCode(responseCode))
            {
                // The entry stays so that a matching response or the timer task can still take
                // it later.
                return null;
            }
            if (!cmd.checkDestIP(ip))
            {
                return null;
            }
            // cmd has been removed from commandTable in parallel by the TimerTask
            if (cmd.isDone() || !m_activeCmdTable.remove(identifier, cmd))
            {
                return null;
            }
            // cmd is ok and has been removed from the commandTable
            if (cmd.m_timerTask != null)
            {
                // After this the timeout can no longer fire for this command, and only the caller
                // can requeue it.
                cmd.m_timerTask.cancel();
                cmd.m_timerTask = null;
            }
        } // synchronized
        // The command is no longer in the table, so the caller must pass it to unLockCmd or it
        // never reaches a queue again.
        return cmd;
    }

    public void run()
    {
        BinaryCommand cmd = null;

        Thread.currentThread().setName(getProcessName());
        EventLib.collectProccesEvent("process.start", EventLib.createSource("smlanlib"), getProcessName());

        // start the address resolver, which resolves on the fly
        new MarvelAddressResolver(m_inCmdQueue, m_activeCmdQueue);

        // create a timer for command time outs
        Timer timer = new Timer(true);


        while (!m_stopThreadFlag)
        {
            // A null result is skipped and the stop flag is checked again.
            SimpleCommand sc = (SimpleCommand) m_activeCmdQueue.dequeue();
            if (sc != null)
            {
                // generate binary command from xml command
                cmd = sc.genBinaryCommand();
                // if cmd isn't completed then the specified marvelId couldn't be resolved into the ip address
                if (cmd == null)
                {
                    // enqueue command without entry into receiveTable and command will finish with error ("name resolution")
                    m_readyCmdQueue.enqueue(sc);
                    sc = null;
                    continue;
                }
                String smlanIdentifier = sc.getHandle();
                XmlDataItem requestData = sc.getCurrentRequest();

                // command is completed
                if (cmd != null)
                {
                    // start timeout thread
                    final Object[] cmdline =
                    {
                            sc, smlanIdentifier, m_activeCmdTable, m_activeCmdQueue, m_readyCmdQueue
                    };
                    // add cmd to waiting list
                    m_activeCmdTable.put(smlanIdentifier, sc);

                    // Runs once when the command's interval expires. With retries left the command
                    // goes back to the active queue to be sent again; otherwise it is finished
                    // with an error and goes to the ready queue.
                    TimerTask ttask = new TimerTask(cmdline)
                    {
                        public void run()
                        {
                            SimpleCommand command = (SimpleCommand) m_cmdline[0];
                            synchronized (command)
                            {
                                // Null means a response or a send failure already took the
                                // command, so the timeout does nothing.
                                Object removedObj = ((Hashtable) m_cmdline[2]).remove(m_cmdline[1]);
                                if (removedObj != null) //not yet removed
                                {
                                    boolean doneWithError = command.isFullTimeOut();
                                    command.storeNetTime(System.currentTimeMillis());
                                    command.m_timerTask = null;
                                    // full timeout, report error!
                                    Event timeoutEvent = null;
                                    if (doneWithError)
                                    {
                                        timeoutEvent = EventLib.createEvent("request.timeout", EventLib.createSource("smlanlib"), Priority.PRIORITY_WARNING);
                                    }
                                    else
                                    {
                                        // a timeout with retries left is reported as informational
                                        timeoutEvent = EventLib.createEvent("request.timeout.retry", EventLib.createSource("smlanlib"),
                                                Priority.PRIORITY_INFORMATION);
                                    }
                                    timeoutEvent.setAttribute("interval", command.m_cmdTimeOut + "");
                                    if (!doneWithError)
                                        timeoutEvent.setAttribute("retryCount", (command.m_cmdTimeOutRetry - command.m_currentCmdTimeOutRetry) + "");
                                    EventLib.setData(timeoutEvent, command.getCurrentRequest());
                                    EventLib.collect(timeoutEvent);
                                    if (doneWithError)
                                    {
                                        command.doneWithError(SMLANLIBConfig.getResourceString("lib.request.timeout"));
                                        ((Queue) m_cmdline[4]).enqueue(command);
                                    }
                                    else
                                    {
                                        ((Queue) m_cmdline[3]).enqueue(command);
                                    }

                                }
                            } // synchronized
                        }
                    };

                    // keep the task so it can be cancelled when a response arrives
                    sc.m_timerTask = ttask;
                    // For example, m_cmdTimeOut 500 is scheduled after 5005 ms and 3000 after 3000
                    // ms.
                    if (sc.m_cmdTimeOut < 1000L)
                        timer.schedule(ttask, 5005); // timeouts below one second fall back to a fixed interval
                    else
                        timer.schedule(ttask, sc.m_cmdTimeOut);
                    sc.setTimeStamp();
                }

                if (cmd != null)
                {
                    // send command to the initial port at the marvel instrument
                    boolean sent = m_ns.sendBinaryCmd(cmd);
                    // The same time is stamped on the event for both the failed and the completed
                    // send.
                    Date now = new Date();
                    // if sending of the command was not successfull then pass control back to java-client
                    if (sent == false)
                    {
                        // A failure is acted on only if the entry is still present; otherwise a
                        // response or the timeout has already taken the command.
                        synchronized (sc)
                        {
                            Object removedObj = m_activeCmdTable.remove(smlanIdentifier);
                            if (removedObj != null) //not yet removed
                            {
                                // disarm a timertask that is called after an specific interval if no server response was delivered
                                sc.m_timerTask.cancel();
                                // m_timerTask is still the task set above, because both the
                                // response path and the timer task clear it only after removing
                                // the entry.
                                String sendErr = cmd.getErrorMessage();
                                sc.doneWithError(SMLANLIBConfig.getResourceString("lib.network.send.error"));
                                Event sendErrorEvent = EventLib.createEvent("request.send.failed", EventLib.createSource("smlanlib"), Priority.PRIORITY_WARNING);
                                EventLib.setData(sendErrorEvent, requestData);
                                sendErrorEvent.setTimeStamp(now);
                                sendErrorEvent.setAttribute("message", sendErr);
                                EventLib.collect(sendErrorEvent);
                                // enqueue the java-client command
                                m_readyCmdQueue.enqueue(sc);
                            }
                        } // synchronized
                    }
                    else
                    {
                        Event sendCompleteEvent = EventLib.createEvent("request.send.complete", EventLib.createSource("smlanlib"), Priority.PRIORITY_INFORMATION);
                        EventLib.setData(sendCompleteEvent, requestData);
                        sendCompleteEvent.setTimeStamp(now);
                        EventLib.collect(sendCompleteEvent);
                        
                    }
                }

                sc = null;
            } // if (sc != null)

        }
        timer.cancel();

        EventLib.collectProccesEvent("process.stop", EventLib.createSource("smlanlib"), getProcessName());

    }

    /**
     * this methode unlocks the command locked by findCmdWithLock. If the command is complete it will put into the ready queue. If the command is not
     * complete it will put into the sended queue again.
     * 
     * @param cmd
     *            the command returned by findCmdWithLock
     */
    public void unLockCmd(SimpleCommand cmd)
    {
        // An unfinished command is sent again, which gives it a new table entry and a new timer.
        if (!cmd.isDone())
        {
            m_activeCmdQueue.enqueue(cmd); // request not finished
        }
        else
        {
            m_readyCmdQueue.enqueue(cmd); //request is finished
        }
    }
}
