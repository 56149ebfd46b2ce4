package ru.fenvovan.ui
