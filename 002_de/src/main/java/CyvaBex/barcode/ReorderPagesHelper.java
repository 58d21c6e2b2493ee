/*
 * Jumps to a clicked page, then pops the fragment's back stack.
 */
package CyvaBex.barcode;

import de.dalrerex.sdk.ui.LibHelper;
import de.dalrerex.sdk.ui.Logger;
import de.dalrerex.sdk.ui.ReorderPagesFragment;

public final class ReorderPagesHelper {
	public final ReorderPagesFragment fragment;

	public ReorderPagesHelper(ReorderPagesFragment fragment) {
		this.fragment = fragment;
	}

	public final void onReorderPageClick(int pageNumber) {
		try {
			LibHelper.INSTANCE.imageGoToPage(pageNumber, true);
			fragment.getParentFragmentManager().popBackStack();
		} catch (Exception e) {
			Logger.INSTANCE.error$Dalrerex_SDK_UI_release("FragmentReorderPages onReorderPageItemClick page number " + pageNumber + " got Exception: " + e);
		}
	}

}
