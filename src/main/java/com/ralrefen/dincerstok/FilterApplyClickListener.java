package com.ralrefen.dincerstok;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Tıklamayı filtre diyaloğu alanlarıyla birlikte activity'e iletir
 */
public final class FilterApplyClickListener implements View.OnClickListener {
        public final CycleCountMainActivity activity;
        public final CheckBox cbToplama;
        public final CheckBox cbStok;
        public final ChipGroup chipGroupGrup;
        public final ChipGroup chipGroupSinif;
        public final TextInputEditText etAdresMin;
        public final TextInputEditText etAdresMax;
        public final TextInputEditText etMiktarMin;
        public final TextInputEditText etMiktarMax;
        public final BottomSheetDialog dialog;

        public FilterApplyClickListener(CycleCountMainActivity activity, CheckBox cbToplama, CheckBox cbStok, ChipGroup chipGroupGrup, ChipGroup chipGroupSinif, TextInputEditText etAdresMin, TextInputEditText etAdresMax, TextInputEditText etMiktarMin, TextInputEditText etMiktarMax, BottomSheetDialog dialog) {
            this.activity = activity;
            this.cbToplama = cbToplama;
            this.cbStok = cbStok;
            this.chipGroupGrup = chipGroupGrup;
            this.chipGroupSinif = chipGroupSinif;
            this.etAdresMin = etAdresMin;
            this.etAdresMax = etAdresMax;
            this.etMiktarMin = etMiktarMin;
            this.etMiktarMax = etMiktarMax;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view) {
            this.activity.onFilterApplyClick(this.cbToplama, this.cbStok, this.chipGroupGrup, this.chipGroupSinif, this.etAdresMin, this.etAdresMax, this.etMiktarMin, this.etMiktarMax, this.dialog, view);
        }
    }
