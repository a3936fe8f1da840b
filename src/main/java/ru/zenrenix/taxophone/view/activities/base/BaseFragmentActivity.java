package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class BaseFragmentActivity extends BaseKeyboardActivity {

	protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
		// Начинаем операции над фрагментами
		final FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		// Устанавливаем анимации прозрачности
		transaction.setCustomAnimations(
				R.anim.fragment_opacity_transition_animation_enter,
				R.anim.fragment_opacity_transition_animation_exit
		);

		// Устанавливаем новый фрагмент
		transaction.replace(containerId, fragment);

		// Если нет необходимости в бекстеке, то просто завершаем операцию
		if (!addToBackStack) {
			// If state is already saved, commitNow would throw IllegalStateException, so the
			// state-loss variant is used. Either way the replace runs synchronously before this
			// method returns.
			if (getSupportFragmentManager().isStateSaved()) {
				transaction.commitNowAllowingStateLoss();
			} else {
				transaction.commitNow();
			}
		} else {
			// В противном случае добавляем транзакцию в бекстек
			transaction.addToBackStack(null);
			try {
				if (getSupportFragmentManager().isStateSaved()) {
					transaction.commitAllowingStateLoss();
				} else {
					transaction.commit();
				}
			} catch (IllegalStateException ignore) {
				// Запасной способ завершения транзакции
				transaction.commitAllowingStateLoss();
			}
			// This forces the queued back-stack transaction to run now, so callers find the new
			// fragment attached on return, just as in the commitNow branch.
			getSupportFragmentManager().executePendingTransactions();
		}
	}
}
