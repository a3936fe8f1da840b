package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.p;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class BaseFragmentActivity extends BaseKeyboardActivity {

	protected void replaceFragment(int superClassMode, androidx.fragment.app.d data2, boolean dataBoolean1) {
		// Начинаем операции над фрагментами
		final p x7FragmentTransaction1 = i()
				.a();

		// Устанавливаем анимации прозрачности
		x7FragmentTransaction1.a(
				R.anim.fragment_opacity_transition_animation_enter,
				R.anim.fragment_opacity_transition_animation_exit
		);

		// Устанавливаем новый фрагмент
		x7FragmentTransaction1.b(superClassMode, data2);

		// Если нет необходимости в бекстеке, то просто завершаем операцию
		if (!dataBoolean1) {
			x7FragmentTransaction1.e();
		} else {
			// В противном случае добавляем транзакцию в бекстек
			x7FragmentTransaction1.a((String) null);
			try {
				x7FragmentTransaction1.c();
			} catch (IllegalStateException ignore) {
				// Запасной способ завершения транзакции
				x7FragmentTransaction1.d();
			}
			i().b();
		}
	}
}
