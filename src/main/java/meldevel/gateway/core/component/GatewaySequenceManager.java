/*
 * Builds two number sequences from the "Sequence" configuration node during init, one for request
 * ids and one for session ids, and hands out their next values as text. Each sequence is backed by
 * a database or by a file, chosen by its own DB setting. Both come from the same Source, Initial
 * and Increment settings and share one folder. The getters depend on init having built the
 * managers, so init must run first.
 */
package meldevel.gateway.core.component;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.ParameterUtil;

import meldevel.gateway.commons.SequenceManager;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.util.DBSequenceManager;
import meldevel.gateway.util.FileSequenceManager;

public class GatewaySequenceManager extends GWComponent {
	private SequenceManager mseqRequest = null;
	private SequenceManager mseqSession = null;

	public void init() throws Exception {
		try {
			DictionaryNode ndSequence = getManager().getConfig().getDictionary().getChild("Sequence");
			// With no Sequence node, init returns without error and both managers stay null.
			if (ndSequence == null) {
				return;
			}
			String strSequenceFolder = ndSequence.getString("Folder");
			// An empty or absent Folder falls back to the relative path "Sequence/". A set value
			// is resolved through ParameterUtil.loadDirectory instead.
			if (strSequenceFolder == null || strSequenceFolder.length() == 0) {
				strSequenceFolder = "Sequence/";
			} else {
				strSequenceFolder = ParameterUtil.loadDirectory("Sequence.Folder",
						strSequenceFolder, true, true);
			}

			DictionaryNode ndRequestSequence = ndSequence.getChild("Definition.Request");
			if (ndRequestSequence == null) {
				throw new Exception("Request sequence is not defined");
			}
			// Only the exact string "1" selects the database-backed manager. Any other value
			// selects the file-backed one.
			boolean isSequenceFromDB = (ndRequestSequence.getString("DB").equals("1")) ? true
					: false;
			if (isSequenceFromDB) {
				// Initial and Increment are parsed by ParameterUtil.loadUnsignedLong. The full
				// dotted setting path is passed as the first argument of each ParameterUtil call.
				mseqRequest = new DBSequenceManager(getManager(), ParameterUtil.loadString(
						"Sequence.Definition.Request.Source", ndRequestSequence.getString("Source")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Request.Initial",
								ndRequestSequence.getString("Initial")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Request.Increment",
								ndRequestSequence.getString("Increment")));
			} else {
				// The file path is plain concatenation of folder and Source. For example, the
				// default folder with Source "req.seq" gives "Sequence/req.seq".
				mseqRequest = new FileSequenceManager(
						strSequenceFolder
								+ ParameterUtil.loadString("Sequence.Definition.Request.Source",
										ndRequestSequence.getString("Source")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Request.Initial",
								ndRequestSequence.getString("Initial")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Request.Increment",
								ndRequestSequence.getString("Increment")));
			}

			// Built the same way as the request sequence, in the same folder. A missing definition
			// fails init even though the request sequence was already created.
			DictionaryNode ndSessionSequence = ndSequence.getChild("Definition.Session");
			if (ndSessionSequence == null) {
				throw new Exception("Session sequence is not defined");
			}
			isSequenceFromDB = (ndSessionSequence.getString("DB").equals("1")) ? true : false;
			if (isSequenceFromDB) {
				mseqSession = new DBSequenceManager(getManager(), ParameterUtil.loadString(
						"Sequence.Definition.Session.Source", ndSessionSequence.getString("Source")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Session.Initial",
								ndSessionSequence.getString("Initial")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Session.Increment",
								ndSessionSequence.getString("Increment")));
			} else {
				mseqSession = new FileSequenceManager(
						strSequenceFolder
								+ ParameterUtil.loadString(
										"Sequence.Definition.Session.Source",
										ndSessionSequence.getString("Source")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Session.Initial",
								ndSessionSequence.getString("Initial")),
						ParameterUtil.loadUnsignedLong("Sequence.Definition.Session.Increment",
								ndSessionSequence.getString("Increment")));
			}
		} catch (Exception e) {
			// The failure is logged and then rethrown, so the caller still sees init fail.
			ExceptionHelper.printStackTrace(this, e);
			throw e;
		}
	}

	public String getRequestSequence() throws Exception {
		// Takes the next value from the request sequence and returns it as text.
		return String.valueOf(mseqRequest.nextValue());
	}

	public String getSessionSequence() throws Exception {
		return String.valueOf(mseqSession.nextValue());
	}

	public GatewaySequenceManager(GatewayManager gateway) {
		super(gateway);
	}
}
