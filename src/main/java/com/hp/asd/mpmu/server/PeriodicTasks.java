package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.utils.XPathExecution;
import com.hp.asd.mpmu.server.utils.XPathTaskExecution;
import com.hp.asd.mpmu.server.utils.XPathTaskFactory;
import com.hp.asd.mpmu.util.FileChangeDetector;
import com.hp.asd.mpmu.util.XmlFile2DomProducer;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

/**
 * The PeriodicTasks class implements a timer that is used to 
 * perform various periodic tasks.  A unique instance is maintained.
 *
 * It serves two purposes:
 * <ol>
 * <li> It runs all periodic tasks.   Tasks are
 * loaded dynamically from a configuration file.
 * <li> It is the central point for managing timers
 * </ol>
 */
public class PeriodicTasks {
    /**
     * Upper bound in seconds for setBaselinePeriod; valid baselines are 1 to 3600.
     */
    private static final int maxBaseLinePeriod = 3600; //1 hour
    private static PeriodicTasks periodicTasks; 

    /**
     * Built when the singleton is created, so the server configuration and update manager must
     * already be available. When PeriodicTasks.xml changes, every task is rebuilt through
     * reloadTasks.
     */
    private XmlFile2DomProducer periodicsDomProducer = 
            new XmlFile2DomProducer(new FileChangeDetector(Server.getServerConfiguration().mapDataFile("PeriodicTasks.xml")),
                    Server.updateManager().documentBuilder(),
                    new XmlFile2DomProducer.Listener()
             {
                public void onDocumentChanged(XmlFile2DomProducer producer) 
                {
                    reloadTasks();
                }
            });

    /**
     * Null until the first successful reloadTasks. Each reload replaces it with a new Timer.
     */
    private Timer timer;  
    /**The task that are loaded from the config file, wrapped in objects, needed for reloading and 
     *cancel.  Note: all accesses must be made in synch contexts. Otherwise, risk concurrency issue;
     */
    private Set taskInfos  = new HashSet(); 

    /**0- no debug; greater than 0, debug where the actual value indicate debug level <p>
     * 1- general debug info, i.e., memory usage,  2- start profile <p>
     * 3- faster periodic task execution
     */
    int debug = 0;

    /**
     * Seconds. Relative periods multiply this, so "100%" runs every 30 s by default.
     */
    private int baselinePeriod = 30; //seconds;

    /**
     * Set the debug level
     * @param debug
     */
    public void setDebug(int debug)
    {
        this.debug = debug;
    }

    /**
     * Returns the debug level  
     * @return
     */
    public int getDebug() 
    {
        return debug;
    }

    /**
     * Returns the time in seconds between major periods of periodic tasks.  
     * @return
     */
    public int getBaselinePeriod()
    {
        return baselinePeriod;
    }

    /**
     * Change the interval at which periodic tasks are executed.
     * Periods given in percent in the configuration file are relative to this period,
     * i.e., 100% indicates the baseline period.
     * @param baselinePeriod the new period in seconds
     */
    public void setBaselinePeriod(int baselinePeriod)
    {
        // Accepts 1 to maxBaseLinePeriod seconds.
        Precondition.check(0 < baselinePeriod && baselinePeriod <= maxBaseLinePeriod, "Valid Baseline Period");

        try
        {
            // Rebuilds tasks only on a real change. If the configuration can't be read, the new
            // value is stored but not applied until the next successful reload.
            if (this.baselinePeriod != baselinePeriod)
            {
                this.baselinePeriod = baselinePeriod;
                reloadTasks();
            }
        }
        catch (Throwable e) 
        {
            Server.dumpException(e, "PeriodicTasks.setBaselinePeriod"); 
        }
    }

    /**
     * Instantiates, if need be, and return the single static instance of the periodic tasks
     * @return the single instance.
     */
    static synchronized PeriodicTasks periodicTasks()
    {
        // Lazy creation. The method is synchronized so only one instance is ever built.
        if (periodicTasks ==  null) 
            periodicTasks =  new PeriodicTasks();
        return periodicTasks;
    }

    private PeriodicTasks()
    {
    }

    /**
     * Starts the periodic tasks.
     */
    public static void startPeriodicTasks()
    {
        // Sets the static field that the next two lines read.
        periodicTasks();
        // Must run before the first reload so that it schedules the garbage-collection logging and
        // the request manager dump.
        periodicTasks.setDebug(1);
        periodicTasks.reloadTasks();
    }

    /**
     * Add a new XPath based task
     * @param marvelId
     * @param what
     * @param factory
     * @param periodSpec
     */
    private void addNewTask(String marvelId, String what, 
            XPathTaskFactory factory,
            String periodSpec,
            boolean keep)
    {
        addNewTask(marvelId, what, false, factory, periodSpec, keep);
    }

    /**
     * Add a new XPath based task
     * @param marvelId
     * @param what
     * @param second
     * @param factory
     * @param periodSpec
     */
    public void addNewTask(final String marvelId, 
            final String what,
            boolean second,
            final XPathTaskFactory factory,
            String periodSpec,
            boolean keep)
    {
        addNewTask(new Runnable()
        {
            XPathTaskExecution xPathTask = new XPathTaskExecution(marvelId, what, factory);
            public void run()
            {
                Thread.currentThread().setName("Periodic tasks");
                if (debug > 2)
                {
                    // All tasks made here share this class lock, so each trigger file lets exactly
                    // one task run once before it is deleted.
                    synchronized (this.getClass()) // run only when the trigger file exists
                    {
                        if (Server.getServerConfiguration().mapRelativeFile("ProcessPeriodicTask.per").isFile())
                        {
                            Server.getServerConfiguration().mapRelativeFile("ProcessPeriodicTask.per").delete();
                        }
                        else
                        {
                            return; // don't run it
                        }
                    }
                }
                xPathTask.run();
            }
        }, 
        periodSpec, keep );
    }

    /**
     * Kept tasks are remembered and rescheduled on every new timer; if no timer exists yet, they
     * wait for the first reload. Tasks that aren't kept run only on the current timer and are
     * dropped when a reload cancels it. Tasks that aren't kept need an existing timer, or
     * scheduleTask throws.
     */
    private  synchronized void scheduleNewTask(TaskInformation taskInformation, boolean keep)	
    {
        if (keep)
        {
            taskInfos.add(taskInformation);
            if (timer != null)
                taskInformation.scheduleTask();
        }
        else
            taskInformation.scheduleTask();
    }

    /**
     * Adds a new Task
     * @param task the task
     * @param periodSpec the period specification, in percent of the baseline period or in seconds
     */
    private void addNewTask(Runnable task, String periodSpec, boolean keep )	
    {
        scheduleNewTask( new TaskInformation(task, periodSpec), keep); 
    }

    public void addNewTask(Runnable task, 
            int startTime, 
            int period, 
            boolean keep)	
    {
        scheduleNewTask(new TaskInformation(task, startTime, period ), keep); 
    }
    
    
    /**
     * Reload the periodic tasks and cancel the previously defined tasks
     */
    private synchronized void reloadTasks()
    {
        Document document = null;
        try 
        {
            document = periodicsDomProducer.getDocument();
        } 
        catch (SAXException e) 
        {
            Server.dumpException (e, "PeriodicTasks.reloadTasks");
        } 
        catch (IOException e)
        {
            Server.dumpException (e, "PeriodicTasks.reloadTasks");
        }
        // A read failure keeps the existing timer and all its tasks running.
        if (document == null)
            return;

        // Cancelling discards every task on the old timer, including file tasks, which are rebuilt
        // below.
        if (timer != null)
            timer.cancel();

        // A daemon thread, so the timer doesn't keep the JVM alive.
        timer = new Timer(true/*isDaemon*/);

        // Periodically do a memory reclaim
        timer.schedule(new TimerTask()
        {
            // Runs after 10 s, then every 30 s. It is skipped while library actions are queued.
            public void run() 
            {
                // only do when not loading libraries
                if (Server.requestManager().smLibraryActionQueueSize() == 0)   
                {
                    System.gc();
                    System.runFinalization();
                    System.gc();
                    if (debug > 0 )
                        Server.logInfo("Manual garbage collection invoked. Free memory: " + 
                                Runtime.getRuntime().freeMemory() / 1024 / 1024 + "M" +
                                " from " + 
                                Runtime.getRuntime().totalMemory() / 1024 / 1024 + "M" + " total.");
                }
            }
        },
        10 * 1000, 30 * 1000);

        if (debug > 0 )
        {
            // Periodically dump the request manager
            timer.schedule(new TimerTask()
            {
                public void run() 
                {
                    Server.logInfo(Server.requestManager().toString());
                }
            },10 * 1000, 60 * 1000);

            if (debug > 1) {
                // Samples memory every 100 ms from the start. Each line holds milliseconds since
                // creation, total bytes and used bytes.
                timer.scheduleAtFixedRate(new TimerTask()
                {
                    private PrintStream profile;
                    private long startTime;
                    {
                        startTime = System.currentTimeMillis();
                    }
                    public void run() 
                    {
                        // Opened lazily. If opening fails, it is retried on the next tick and
                        // nothing is written until then.
                        if (profile == null)
                            try
                            {
                                profile = new PrintStream(new FileOutputStream(
                                        Server.getServerConfiguration().mapRelativePath("profile.txt"), false), true);
                                profile.println("Time\tTotal\tUsed");
                            }
                        catch (Exception e1)
                        {
                            Server.dumpException(e1, "MemoryDumpTimerTask.run");
                        }

                        long totalMemory = Runtime.getRuntime().totalMemory();
                        long used = totalMemory - Runtime.getRuntime().freeMemory();
                        if (profile != null)
                            profile.println(System.currentTimeMillis() - startTime + "\t" + totalMemory +  "\t" +  used);
                    }
                    // fine grained memory profile, hence the short period
                },0, 100); 
            }

        }
        // Visits every Task element at any depth, in document order. The cast requires a DOM
        // implementation with traversal support.
        NodeIterator iter = ((DocumentTraversal)document).createNodeIterator(document.getDocumentElement(),
                NodeFilter.SHOW_ELEMENT, 
                new NodeFilter() {
            public short acceptNode(Node n)
            {
                return "Task".equals(n.getLocalName())?FILTER_ACCEPT:FILTER_SKIP;
            }
        },
        false/*expandEntityReferences*/);
        Element element; 
        while ((element = (Element) iter.nextNode()) != null)
        {
            final String actionName = element.getAttribute("name"); 
            String periodSpec = element.getAttribute("period");

            // A Task without a name attribute fails here, since getAttribute returns "" for a
            // missing attribute.
            Precondition.check(actionName != null && !"".equals(actionName), "Valid actionName");	

            // Matches Parameter elements at any depth below this Task, including those of nested
            // Tasks.
            NodeList parmList = element.getElementsByTagName("Parameter");
            Element parameter;
            // Shared by every runnable from this factory. Each run re-evaluates all of them
            // against its own context before sending.
            final ActionParameter[] parameters = new ActionParameter[parmList.getLength()];
            for (int i = 0; i < parmList.getLength(); i++)
            {
                parameter = (Element) parmList.item(i); 
                parameters[i] = new ActionParameter(parameter.getAttribute("name"), 
                        parameter.getAttribute("value"));
            }

            XPathTaskFactory xPathTaskFactory = new XPathTaskFactory()  
            {

                public Runnable newTask(String id)
                {
                    // This factory is only meant to be used through the Element overload.
                    Assertion.check(false, "Should not be called");
                    return null;
                }

                public Runnable newTask(final Element context)
                {
                    final String id = context.getAttribute("id");
                    return new Runnable() 
                    {
                        public void run()
                        {
                            // Nothing is sent for a marvel that isn't live.
                            if (Server.storage().isMarvelLive(IDKnowledge.recallMarvelId(id)))
                            {

                                for (int i = 0; i < parameters.length; i++)
                                {
                                    parameters[i].evaluate(context);
                                }
                                Server.requestManager().sendActionIfNotExist(
                                        ServerAction.createAction(actionName, id, parameters));
                            }
                        }
                    };
                }
            };
            // Not kept: file tasks are recreated from the document on each reload instead.
            addNewTask(element.getAttribute("marvelId"), 
                    element.getAttribute("what"), 
                    xPathTaskFactory, periodSpec, false/*don't keep*/);
        }
        iter.detach();  //free resources sooner than later
        
        //reschedule the already defined timers.
        if (taskInfos.size() != 0)
        {
            // Kept tasks get the new timer, and relative periods get the current baseline.
            TaskInformation[] tasks = (TaskInformation[]) taskInfos.toArray(new TaskInformation[0]);
            for (int i = 0; i < tasks.length; ++i)
            {
                tasks[i].scheduleTask();
            }
        }

    }



    private class ActionParameter extends ServerAction.Parameter {
        private String valueXPathExpression;
        public ActionParameter(String name, String valueXPathExpression) {
            super(name);
            this.valueXPathExpression = valueXPathExpression;
        }
        public void evaluate(Element context) {
            setValue( XPathExecution.evaluate(valueXPathExpression, context,
                    XPathExecution.defaultMarvelPrefixMapping));	
        }
    }
    
    class TaskInformation 
    {
        Runnable task;
        private int  startTime;
        private int  period;
        private boolean absolutePeriod = true;
        
        /**
         * Milliseconds. A relative period is stored as percent × 10, so "50%" with a 30 s baseline
         * gives 500 × 30 = 15000 ms.
         */
        private int getPeriod() { 
            return absolutePeriod ? period: baselinePeriod * period;}

        public TaskInformation(Runnable task, String periodSpec)
        {
            this.task = task;
            // A missing period attribute reads as "" and defaults to the baseline period.
            if ("".equals(periodSpec))
                periodSpec = "100%";

            // A spec without "%" or "s" keeps absolutePeriod true and is taken as whole seconds,
            // e.g. "45" gives 45000 ms.
            String suffix  = periodSpec.substring(periodSpec.length() - 1);
            if ("%".equals(suffix))
            {
                absolutePeriod = false;
                periodSpec = periodSpec.substring(0, periodSpec.length() - 1);
            }
            else if ("s".equals(suffix))
            {
                absolutePeriod = true;
                periodSpec = periodSpec.substring(0, periodSpec.length() - 1);
            }

            period = Integer.parseInt(periodSpec) * (absolutePeriod?1000 : 10);
            if (debug > 2)
            {
                // make the periodic tasks run faster
                period = 1000;
                absolutePeriod = true;
            }           
            // The first run comes 10 s plus one period after scheduling. It is fixed here, so a
            // later baseline change affects only the period.
            startTime = 10000 + getPeriod();
        }

        public TaskInformation(Runnable task, int startTime, int period)
        {
            this.task = task;
            this.startTime = startTime;
            this.period = period;
        }
        
        /**Schedule the task*/
        public void scheduleTask()
        {
            // Callers must ensure a timer exists; scheduleNewTask checks this only for kept tasks.
            if (null == timer) throw new IllegalStateException("Can't schedule timer task w/o timer");  
            timer.schedule(new TimerTask()
            {
                public void run()  
                {
                    try{
                        task.run();
                    }
                    catch (RuntimeException e) {
                        // Not rethrown: an exception escaping a TimerTask would end that Timer's
                        // thread, stopping all its tasks until the next reload makes a new timer.
                        Server.dumpException(e,"PeriodicTask.run");
                    }
                }  
            }, startTime, getPeriod());
        }
        
    }

}
