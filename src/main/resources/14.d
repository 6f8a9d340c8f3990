Another wave is coming. Sell a tower you no longer need: press 5 on it, then left, then 5. You get back three quarters of its price.
