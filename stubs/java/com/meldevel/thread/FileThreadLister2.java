// Stand-in for the maker's library (com.meldevel.thread.FileThreadLister2): lists the threads defined
// by the *.txt files of one folder, one thread per file, in Dictionary syntax:
//   ThreadID = 9001
//   ThreadName = Queue monitor
//   ClassName = meldevel.gateway.core.queue.QueueMonitorThread
//   StartupType = 1            (1 start when loaded, 2 load stopped, 0 ignore the file)
//   [Parameter]                (values in ParameterUtil's text form)
//   	DelayTime = 60
//   [Schedule]                 (optional daily run times; without it the thread runs every DelayTime s)
//   	Time = 02:00
// Its storage reads the parameters and schedule from that file and writes them back into it.
package com.meldevel.thread;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileThreadLister2 implements ThreadLister {
	private static final Logger log = LoggerFactory.getLogger(FileThreadLister2.class);
	private final String mstrDirectory;
	private final Map<String, File> mmapFile = new ConcurrentHashMap<String, File>();
	private Vector<ThreadInfo> mvtLast = new Vector<ThreadInfo>();

	public FileThreadLister2(String strDirectory) {
		mstrDirectory = strDirectory;
	}

	public ThreadInfo[] list(Vector vtThreadRemoved) throws Exception {
		File[] fls = new File(mstrDirectory).listFiles(f -> f.isFile() && f.getName().endsWith(".txt"));
		if (fls == null)
			fls = new File[0];
		Arrays.sort(fls);
		Vector<ThreadInfo> vtThread = new Vector<ThreadInfo>();
		for (File fl : fls) {
			try {
				Dictionary dic = new Dictionary(fl.getPath());
				ThreadInfo ti = new ThreadInfo(this);
				ti.mstrThreadID = StringUtil.nvl(dic.getString("ThreadID"), "").trim();
				ti.mstrThreadName = StringUtil.nvl(dic.getString("ThreadName"), ti.mstrThreadID).trim();
				ti.mstrClassName = StringUtil.nvl(dic.getString("ClassName"), "").trim();
				ti.mstrStartupType = StringUtil.nvl(dic.getString("StartupType"), "1").trim();
				if (ti.mstrThreadID.length() == 0 || ti.mstrStartupType.equals("0"))
					continue;
				if (vtThread.contains(ti)) {
					log.warn("Thread id {} of {} is used twice, file ignored", ti.mstrThreadID, fl);
					continue;
				}
				mmapFile.put(ti.mstrThreadID, fl);
				vtThread.add(ti);
			} catch (Exception e) {
				log.warn("Cannot read thread file {}: {}", fl, e.toString());
			}
		}
		if (vtThreadRemoved != null) {
			vtThreadRemoved.clear();
			vtThreadRemoved.addAll(mvtLast);
			vtThreadRemoved.removeAll(vtThread);
		}
		mvtLast = vtThread;
		return vtThread.toArray(new ThreadInfo[0]);
	}

	public Storage createDefaultStorage(ManageableThread thr) throws Exception {
		File fl = mmapFile.get(thr.getThreadID());
		return fl == null ? null : new FileStorage(thr, fl);
	}

	private static class FileStorage implements Storage {
		private final ManageableThread mthr;
		private final File mfl;

		FileStorage(ManageableThread thr, File fl) {
			mthr = thr;
			mfl = fl;
		}

		public void loadConfig() throws Exception {
			DictionaryNode nd = new Dictionary(mfl.getPath()).getChild("Parameter");
			// a first pass gives the values that some definitions depend on
			ParameterUtil.readParameters(nd, mthr.mmapParam, null);
			ParameterUtil.readParameters(nd, mthr.mmapParam, mthr.getParameterDefinition());
		}

		public Dictionary loadSchedule() throws Exception {
			StringBuilder sb = new StringBuilder();
			for (DictionaryNode nd : ParameterUtil.children(new Dictionary(mfl.getPath()).getChild("Schedule")))
				ParameterUtil.writeNode(sb, "", nd);
			return new Dictionary(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
		}

		// rewrites the file: other entries as read, [Parameter] from the thread's values, [Schedule] from its schedule
		private synchronized void write() throws Exception {
			Dictionary dic = new Dictionary(mfl.getPath());
			StringBuilder sb = new StringBuilder();
			boolean bParameter = false;
			for (DictionaryNode nd : ParameterUtil.children(dic.mndRoot)) {
				if (nd.mstrName.equals("Parameter")) {
					writeParameter(sb);
					bParameter = true;
				} else if (nd.mstrName.equals("Schedule") && mthr.mdicSchedule != null) {
					sb.append("[Schedule]\n");
					for (DictionaryNode ndTime : ParameterUtil.children(mthr.mdicSchedule.mndRoot))
						ParameterUtil.writeNode(sb, "\t", ndTime);
				} else
					ParameterUtil.writeNode(sb, "", nd);
			}
			if (!bParameter)
				writeParameter(sb);
			Files.write(mfl.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		}

		private void writeParameter(StringBuilder sb) {
			sb.append("[Parameter]\n");
			ParameterUtil.writeParameters(sb, "\t", mthr.mmapParam, mthr.getParameterDefinition());
		}

		public void storeConfig() throws Exception {
			write();
		}

		public void storeSchedule() throws Exception {
			write();
		}

		public void updateStorage() throws Exception {
			write();
		}

		// the running status is not kept in thread files
		public void updateStatus() {
		}
	}
}
