package com.ralrefen.dincerstok;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Tıklamayı filtre diyaloğu alanlarıyla birlikte activity'e iletir
 */
public final class CycleCountMainActivityLambda6 implements View.OnClickListener {
        public final CycleCountMainActivity activity;
        public final CheckBox checkShowOnlyActive;
        public final CheckBox checkShowOnlyPending;
        public final ChipGroup chipGroupWarehouse;
        public final ChipGroup chipGroupPriority;
        public final TextInputEditText etSearchSessionName;
        public final TextInputEditText etStartDate;
        public final TextInputEditText etEndDate;
        public final TextInputEditText etStatus;
        public final BottomSheetDialog dialog;

        public CycleCountMainActivityLambda6(CycleCountMainActivity cycleCountMainActivity, CheckBox checkBox, CheckBox checkBox2, ChipGroup chipGroup, ChipGroup chipGroup2, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, TextInputEditText textInputEditText3, TextInputEditText textInputEditText4, BottomSheetDialog bottomSheetDialog) {
            this.activity = cycleCountMainActivity;
            this.checkShowOnlyActive = checkBox;
            this.checkShowOnlyPending = checkBox2;
            this.chipGroupWarehouse = chipGroup;
            this.chipGroupPriority = chipGroup2;
            this.etSearchSessionName = textInputEditText;
            this.etStartDate = textInputEditText2;
            this.etEndDate = textInputEditText3;
            this.etStatus = textInputEditText4;
            this.dialog = bottomSheetDialog;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            this.activity._lambda$showFilterDialog$18$com_ralrefen_dincerstok_CycleCountMainActivity(this.checkShowOnlyActive, this.checkShowOnlyPending, this.chipGroupWarehouse, this.chipGroupPriority, this.etSearchSessionName, this.etStartDate, this.etEndDate, this.etStatus, this.dialog, view);
        }
    }
