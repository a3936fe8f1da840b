package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class BaseFragmentActivity extends BaseKeyboardActivity {

	protected void replaceFragment(int superClassMode, Fragment data2, boolean dataBoolean1) {
		// Начинаем операции над фрагментами
		final FragmentTransaction x7FragmentTransaction1 = getSupportFragmentManager()
				.beginTransaction();

		// Устанавливаем анимации прозрачности
		x7FragmentTransaction1.setCustomAnimations(
				R.anim.fragment_opacity_transition_animation_enter,
				R.anim.fragment_opacity_transition_animation_exit
		);

		// Устанавливаем новый фрагмент
		x7FragmentTransaction1.replace(superClassMode, data2);

		// Если нет необходимости в бекстеке, то просто завершаем операцию
		if (!dataBoolean1) {
			if (getSupportFragmentManager().isStateSaved()) {
				x7FragmentTransaction1.commitNowAllowingStateLoss();
			} else {
				x7FragmentTransaction1.commitNow();
			}
		} else {
			// В противном случае добавляем транзакцию в бекстек
			x7FragmentTransaction1.addToBackStack((String) null);
			try {
				if (getSupportFragmentManager().isStateSaved()) {
					x7FragmentTransaction1.commitAllowingStateLoss();
				} else {
					x7FragmentTransaction1.commit();
				}
			} catch (IllegalStateException ignore) {
				// Запасной способ завершения транзакции
				x7FragmentTransaction1.commitAllowingStateLoss();
			}
			getSupportFragmentManager().executePendingTransactions();
		}
	}
}
